/*
 * Callback receiving a row's view, position and whether the press was long.
 */
package garralin.dexian.secretdevltd.com.garralin;

import android.view.View;

public interface ItemClickListener {
    void onClick(View view, int position, boolean isLongClick);
}
