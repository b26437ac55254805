/*
 * Bare activity whose onCreate only calls the superclass; it sets no content view and holds no
 * state.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class TestActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
