/*
 * Maps a spinner position to a quality preset and applies it to the engine only when it differs
 * from the current one. It skips selections made while the activity updates its own controls.
 */
package app.syvaria.stream;

import android.view.View;
import android.widget.AdapterView;

import com.weltania.app.MainActivity;

import java.util.Objects;

import collections.Lists;

public final class ResolutionSelectedListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public ResolutionSelectedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the fixed list, so 2 gives "1080p30"; a position outside 0–3
        // throws.
        String quality = (String) Lists.asList(new String[]{"480p15", "720p30", "1080p30", "1080p60"}).get(position);
        MainActivity activity = this.activity;
        StreamController engine = activity.engine;
        if (engine != null && !activity.updatingSwitches && !Objects.equals(quality, engine.quality)) {
            activity.engine.setQuality(quality);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {}
}
