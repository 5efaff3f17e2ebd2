/*
 * Click handler that puts the given startup report on the system clipboard under a fixed label,
 * then confirms with a short toast from a string resource.
 */
package app.syvaria.stream;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.weltania.app.MainActivity;

public final class CopyErrorListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String clipText;

    public CopyErrorListener(MainActivity activity, String clipText) {
        this.activity = activity;
        this.clipText = clipText;
    }

    @Override
    public final void onClick(View view) {
        Context context = this.activity;
        // The new clip replaces whatever is currently the primary clip.
        context.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("Syvaria startup error", clipText));
        Toast.makeText(context, context.getString(2131427356), Toast.LENGTH_SHORT).show();
    }
}
