// Stub: replacement of the LFilePicker file picker, written from this project's calls.
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the files of the start folder (external storage when none is given) whose name ends in one
 * of the filter's extensions and whose size is below the bound (above it with isGreater), after its
 * sub-folders. The file tapped is returned as the "paths" extra.
 */
public class LFilePickerActivity extends Activity {
    public static final String START_PATH = "start_path";
    public static final String IS_GREATER = "is_greater";
    public static final String FILE_SIZE = "file_size";
    public static final String FILTER = "filter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String start = intent.getStringExtra(START_PATH);
        File folder = start == null || start.isEmpty() ? Environment.getExternalStorageDirectory() : new File(start);
        boolean isGreater = intent.getBooleanExtra(IS_GREATER, false);
        long size = intent.getLongExtra(FILE_SIZE, Long.MAX_VALUE);
        String[] filter = intent.getStringArrayExtra(FILTER);
        ListView list = new ListView(this);
        show(list, folder, isGreater, size, filter);
        setContentView(list);
    }

    /** Lists the sub-folders, then the files that pass; tapping a folder lists it in turn. */
    private void show(ListView list, File folder, boolean isGreater, long size, String[] filter) {
        ArrayList<File> entries = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.compareTo(b));
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file);
                    names.add(file.getName() + "/");
                    continue;
                }
                if (isGreater ? file.length() <= size : file.length() >= size) continue;
                for (String type : filter == null ? new String[]{""} : filter) {
                    if (file.getName().toLowerCase().endsWith(type.toLowerCase())) {
                        entries.add(file);
                        names.add(file.getName());
                        break;
                    }
                }
            }
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            File chosen = entries.get(position);
            if (chosen.isDirectory()) {
                show(list, chosen, isGreater, size, filter);
                return;
            }
            ArrayList<String> paths = new ArrayList<>();
            paths.add(chosen.getPath());
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
            finish();
        });
    }
}
