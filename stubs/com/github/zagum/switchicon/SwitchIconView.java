// Stand-in for the SwitchIconView library (com.github.zagum.switchicon), which no registry here
// serves: an ImageView that keeps an on/off state and tints its icon by it.
package com.github.zagum.switchicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SwitchIconView extends ImageView {

    private static final int COLOR_ON = 0xff00c853;
    private static final int COLOR_OFF = 0xff757575;

    private boolean iconEnabled;

    public SwitchIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIconEnabled(false);
    }

    public boolean isIconEnabled() {
        return iconEnabled;
    }

    public void setIconEnabled(boolean enabled) {
        iconEnabled = enabled;
        setColorFilter(enabled ? COLOR_ON : COLOR_OFF);
    }
}
