package android.databinding;

/**
 * The component interface the data-binding compiler generates for each app; written by hand, as
 * no such compiler runs in this build. This app's layouts use no instance binding adapters, so it
 * has no members.
 */
public interface DataBindingComponent {
}
