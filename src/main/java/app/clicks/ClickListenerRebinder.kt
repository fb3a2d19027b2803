package app.clicks

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import java.lang.reflect.Field

/**
 * Walks a view tree and wraps each Button's existing click listener in a new one that forwards to
 * it. Buttons are remembered by view ID across calls.
 */
class ClickListenerRebinder : Fragment(), View.OnClickListener {

    // A list to keep track of IDs of Buttons that have been processed.
    // This prevents re-attaching listeners to a Button with the same ID.
    val reboundIds = mutableListOf<Int>()

    override fun onClick(view: View) {
        // Currently, this method is left empty.
    }

    /**
     * Recursively traverses the View hierarchy under the given ViewGroup,
     * finds all Button instances, and re-attaches click listeners to them.
     *
     * @param viewGroup The ViewGroup to start traversing from.
     */
    fun attachClickListeners(viewGroup: ViewGroup) {
        val childCount = viewGroup.childCount
        for (i in 0 until childCount) {
            val child = viewGroup.getChildAt(i)
            if (child is ViewGroup) {
                // If the child is another ViewGroup, recursively call this function,
                // skipping FragmentContainerView and everything inside it.
                if (child !is FragmentContainerView) {
                    attachClickListeners(child)
                }
            } else if (child is Button) {
                // If the child is a Button, attempt to extract its original OnClickListener.
                var originalListener: View.OnClickListener? = null
                // The listener is read from private View fields through reflection. If a field is
                // missing or cannot be read, the exception is caught, originalListener stays null,
                // and the Button is left untouched.
                try {
                    // Get the declared field "mListenerInfo" from the View class.
                    val listenerInfoField: Field = View::class.java.getDeclaredField("mListenerInfo")
                    // Make the field accessible, as it's private.
                    listenerInfoField.isAccessible = true
                    // Get the value of "mListenerInfo" from the current Button instance.
                    val listenerInfo = listenerInfoField.get(child)
                    // If listenerInfo is not null, proceed to get the actual OnClickListener.
                    if (listenerInfo != null) {
                        // Get the declared field "mOnClickListener" from the ListenerInfo class.
                        val onClickListenerField: Field = listenerInfo.javaClass.getDeclaredField("mOnClickListener")
                        // Make the field accessible.
                        onClickListenerField.isAccessible = true
                        // Get the value of "mOnClickListener" from the listenerInfo object.
                        val listener = onClickListenerField.get(listenerInfo)
                        // Cast the retrieved object to OnClickListener if it is one.
                        originalListener = listener as? View.OnClickListener
                    }
                } catch (e: Exception) {
                    // Print stack trace if any exception occurs during reflection.
                    e.printStackTrace()
                }

                // If an original OnClickListener was successfully extracted...
                originalListener?.let { listener ->
                    val buttonId = child.id

                    // Check if this button has already been processed by the ID of the button.
                    var shouldRebind = true
                    // Only the first Button seen with a given ID is rebound. Later Buttons with
                    // the same ID keep their listener, including several Buttons that share
                    // View.NO_ID.
                    for (id in reboundIds) {
                        if (id == buttonId) {
                            // If the ID is found, set the flag to do not re-attach the listener.
                            shouldRebind = false
                            break
                        }
                    }

                    // If the listener should be re-bound (meaning this button hasn't been processed yet)...
                    if (shouldRebind) {
                        // Recording the ID means a later call over the same tree does not wrap
                        // this Button's listener a second time.
                        reboundIds.add(child.id) // This ID will prevent duplicate re-binding on this button.
                        // Set a new OnClickListener on the button.
                        // This new listener is declared as a lambda function.
                        child.setOnClickListener {
                            // Invoke the original OnClickListener with the button it was taken from.
                            listener.onClick(child)
                        }
                    }
                }
            }
        }
    }
}
