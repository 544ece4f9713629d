package android.databinding;

/**
 * The class the data-binding compiler generates for each app, mapping its layouts to their
 * bindings; written by hand, as no such compiler runs in this build. The library's
 * ViewDataBinding reads only TARGET_MIN_SDK, and no code here looks a binding up by layout.
 */
class DataBinderMapper {

    final static int TARGET_MIN_SDK = 16;
}
