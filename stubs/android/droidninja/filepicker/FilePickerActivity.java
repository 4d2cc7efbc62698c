// Stands in for the photo picker library (droidninja.filepicker), which no registry here serves: its picker screen.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the image files of the device's Pictures folder. Tapping a file adds it
 * to the selection (or takes it out again); once the selection holds the max count it returns RESULT_OK
 * with the paths in "SELECTED_PHOTOS". Back returns RESULT_CANCELED.
 */
public class FilePickerActivity extends Activity {

    static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1);
        final ArrayList<String> selected = new ArrayList<>(getIntent().getStringArrayListExtra(KEY_SELECTED_PHOTOS));
        final ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
                    paths.add(file.getAbsolutePath());
                    names.add(file.getName());
                }
            }
        }
        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < paths.size(); i++)
            list.setItemChecked(i, selected.contains(paths.get(i)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!selected.remove(paths.get(position)))
                    selected.add(paths.get(position));
                if (selected.size() >= maxCount) {
                    setResult(RESULT_OK, new Intent().putStringArrayListExtra(KEY_SELECTED_PHOTOS, selected));
                    finish();
                }
            }
        });
        setContentView(list);
    }
}
