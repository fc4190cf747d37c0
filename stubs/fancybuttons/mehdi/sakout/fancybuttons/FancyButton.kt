// Stand-in for mehdi.sakout.fancybuttons.FancyButton of the FancyButtons library (served by no registry):
// a button for layouts whose text the app sets, clears and reads.
package mehdi.sakout.fancybuttons

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class FancyButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)
