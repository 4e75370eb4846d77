package in.cynodex.selftalk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Info screen, opened from MainActivity's info button and menu. It shows the app's information
 * text.
 */
public class ResourceShow extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_show);
    }
}
