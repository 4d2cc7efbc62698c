// Stands in for the photo picker library (droidninja.filepicker), which no registry here serves: only the members InsuranceDocs calls.
package droidninja.filepicker;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/** Opens FilePickerActivity for result with request code 233; the chosen paths come back in "SELECTED_PHOTOS". */
public class FilePickerBuilder {

    private int maxCount = 1;
    private ArrayList<String> selectedFiles = new ArrayList<>();

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePickerBuilder setSelectedFiles(ArrayList<String> selectedFiles) {
        this.selectedFiles = selectedFiles;
        return this;
    }

    public void pickPhoto(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount);
        intent.putStringArrayListExtra(FilePickerActivity.KEY_SELECTED_PHOTOS, selectedFiles);
        fragment.startActivityForResult(intent, 233);
    }
}
