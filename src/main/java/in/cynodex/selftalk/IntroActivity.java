/*
 * Walks through intro question and answer pairs from string-array resources, one pair per screen.
 * A Next button steps forward, a seek bar jumps between pairs, and a Skip button shows a tip and
 * closes. qIndex is the shared position: Next shows qIndex and then advances it, and going past
 * the last pair finishes the activity.
 */
package in.cynodex.selftalk;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class IntroActivity extends AppCompatActivity {

    SeekBar seekBar;
    private int qIndex = 0;

    String[] queList = null;
    String[] ansList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        TextView textViewQue = findViewById(R.id.textViewFaq1);
        TextView textViewAns = findViewById(R.id.textViewFaq2);

        try {
            Typeface type = Typeface.createFromAsset(getAssets(),"georgia.ttf");
            textViewQue.setTypeface(type);
            textViewAns.setTypeface(type);
        } catch (Exception e) {
            Log.e("ST Intro","Font load failed.");
        }

        queList = getResources().getStringArray(R.array.introArrayQue);
        ansList = getResources().getStringArray(R.array.introArrayAns);

        Button buttonNext = findViewById(R.id.buttonIntroNext);
        Button buttonSkip = findViewById(R.id.buttonIntroSkip);
        seekBar = findViewById(R.id.seekBar);
        // The maximum equals the pair count, so the far end of the bar is one past the last index;
        // seeking there shows nothing and does not finish.
        seekBar.setMax(queList.length);
        seekBar.setProgress(0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                qIndex = progress;
                ShowFaq(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowFaq(false);
            }
        });

        buttonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(),getString(R.string.introTip),Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        ShowFaq(false);
    }

    /**
     * With isSeek false it shows qIndex and then increments it; with isSeek true it only shows it.
     * The setProgress call inside re-enters through the seek listener whenever the value changes.
     * Example: pressing Next with qIndex 1 shows pair 1, and setProgress(1) re-enters with isSeek
     * true, showing the pair again without advancing; the outer call then moves qIndex to 2.
     */
    private void ShowFaq(boolean isSeek) {

        if (queList == null) {
            finish();
        }else{

            TextView textViewQue = findViewById(R.id.textViewFaq1);
            TextView textViewAns = findViewById(R.id.textViewFaq2);

            if (qIndex < queList.length && qIndex < ansList.length) {
                textViewQue.setText(queList[qIndex]);
                // Removes a leading space after blank lines, changing the cached array in place.
                ansList[qIndex] = ansList[qIndex].replace("\n\n ", "\n\n");
                textViewAns.setText(ansList[qIndex]);
                seekBar.setProgress(qIndex);
            } else {
                if (!isSeek) {
                    finish();
                }
            }

            if(!isSeek){
                qIndex++;
            }else{
                // After seeking to 0 the first pair is already on screen, so qIndex moves to 1 and
                // the next Next shows the second pair.
                if(qIndex == 0){
                    qIndex = 1;
                }
            }
        }
    }
}
