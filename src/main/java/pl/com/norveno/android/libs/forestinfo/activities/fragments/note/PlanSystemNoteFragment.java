/*
 * Empty fragment subclass with no view, fields or overridden methods.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.note;

import android.support.v4.app.Fragment;

public class PlanSystemNoteFragment extends Fragment {
}
