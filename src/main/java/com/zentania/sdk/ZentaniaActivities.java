/*
 * Groups abstract activity base classes as nested types, each of which only extends a same-package
 * base class and adds no members, so apps can subclass, for example,
 * ZentaniaActivities.ListActivity. Both the outer holder and the Sherlock group have private
 * constructors, so they serve only as namespaces.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;
import android.os.Build;

public class ZentaniaActivities {
    public abstract static class FragmentActivity extends CoreFragmentActivity {}

    public abstract static class Sherlock {

        /**
         * The private constructor keeps this abstract group from being subclassed outside the file
         * or instantiated; it exists only to hold the four nested classes.
         */
        private Sherlock() {}

        public abstract static class SherlockFragmentActivity extends CompatFragmentActivity {}

        public abstract static class SherlockActivity extends CompatActivity {}

        public abstract static class SherlockListActivity extends CompatListActivity {}

        public abstract static class SherlockExpandableListActivity extends CompatExpandableListActivity {}
    };

    public abstract static class ListActivity extends CoreListActivity {}

    public abstract static class ActionBarActivity extends CoreActionBarActivity {}

    public abstract static class AppCompatActivity extends ZentaniaActivity {}

    public abstract static class ExpandableListActivity extends CoreExpandableListActivity {}

    public abstract static class ActivityGroup extends CoreActivityGroup {}

    public abstract static class TabActivity extends CoreTabActivity {}

    /**
     * TargetApi only tells lint that this class targets Gingerbread and up, which silences
     * API-level warnings; it has no effect at runtime.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD) 
    public abstract static class NativeActivity extends CoreNativeActivity {}
    
    public abstract static class Activity extends CoreActivity {}

    private ZentaniaActivities() {}
}
