/*
 * Builds the launcher list at runtime from the package's declared activities: onCreate fills two
 * parallel lists of class names and labels, and onItemClick maps the tapped row's position back to
 * its class name to start it.
 */
package com.mivorio.app400450.sixty.radio;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the pages the manifest registers, by their titles, and opens the one
 * tapped. Each page names this activity its parent (R.array.activity_000_classes), so Up leads
 * back here.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Index i holds the class for row i of the list, because both lists skip the same entries in
     * the same order.
     */
    private final List<String> pageClassNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();

        try {
            PackageManager packageManager = getPackageManager();

            for (ActivityInfo page : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Leaves out this activity so the list never offers itself.
                if (!page.name.equals(getClass().getName())) {
                    pageClassNames.add(page.name);
                    titles.add(page.loadLabel(packageManager).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Querying the app's own package is not expected to fail; if it does, onCreate stops
            // with an exception.
            throw new IllegalStateException(e);
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, pageClassNames.get(position)));
    }
}
