package droidninja.filepicker;

import androidx.fragment.app.Fragment;
import java.util.ArrayList;

// SKELETON: to be written
public class FilePickerBuilder {
    public static FilePickerBuilder getInstance() { return new FilePickerBuilder(); }
    public FilePickerBuilder setMaxCount(int n) { return this; }
    public FilePickerBuilder setSelectedFiles(ArrayList<String> f) { return this; }
    public void pickPhoto(Fragment f) { }
}
