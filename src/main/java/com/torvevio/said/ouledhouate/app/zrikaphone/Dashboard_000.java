/*
 * Sets up a grid dashboard screen by answering the DashboardActivity hooks (analytics title,
 * background, decoration, column and span limits, ads, share and toolbar flags) and opens the
 * activity that belongs to a tapped item. A tap arrives through the ViewHolder overload of
 * onItemClick, which passes the adapter position, item id and data binding to the four-argument
 * overload. That overload finds the class name at that position in the activity_000_classes array.
 * When shared elements are enabled, it builds a scene transition from the item's views, the system
 * bars and the toolbar before handing off to Navigator. It then resets the shared GlobalState
 * transition fields.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvevio.said.ouledhouate.app.zrikaphone.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, DashboardListener {


    /**
     * Constant true, so isRootDashboard always reports this screen as a root dashboard.
     */
    private static final boolean rootDashboard = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean animated = true;
    private boolean toolbarVisible = true;
    private static ItemBindingUtilsImpl itemBindingUtils;


    // create intent for this activity
    public static Intent createIntent(Context context) {

        // create an intent to launch the activity
        Intent intent = new Intent(context, Dashboard_000.class);
        // With CLEAR_TOP, if an instance of this dashboard is already in the task, the activities
        // above it are closed instead of another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }


    /**
     * Walks the view tree depth-first and clears each background drawable's callback so the
     * drawable no longer points back at its view. It unbinds the children before removeAllViews,
     * because after that call getChildCount is zero and the loop would reach nothing.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }

            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }


    @Override
    protected DashboardAdapter createAdapter() {
        // This activity fills two of the adapter's arguments; it implements both ItemClickListener
        // and DashboardListener.
        return new DashboardAdapter(this, this, "16:9");
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }


    @Override
    protected int getBackgroundImageDrawableId() {
        // Zero is never a valid resource id, and getBackgroundImageEnabled returns false, so no
        // background image is used.
        return 0;
    }


    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }


    /**
     * Class.cast throws ClassCastException for a binding of any other type and passes null through
     * unchanged.
     */
    public DashboardItemBinding getBinding(ViewDataBinding binding) {
        return DashboardItemBinding.class.cast(binding);
    }


    @Override
    public String[] getClassNamesArray(Context context) {
        // onItemClick indexes this same array by adapter position, so the order of its entries
        // decides which activity each item opens.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }


    @Override
    protected int getDecorationType() {
        return 1;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }


    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created lazily on first request and kept in a static field, so every instance of this
        // activity shares the one object.
        if (itemBindingUtils == null)
            itemBindingUtils = new ItemBindingUtilsImpl();
        return itemBindingUtils;
    }


    @Override
    protected int getLayoutColumns() {
        return 4;
    }


    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }


    @Override
    protected float getLayoutMaxSpanSize() {
        return 0f;
    }


    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }


    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }


    @Override
    protected float getLayoutMinSpanSize() {
        return 180f;
    }


    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }


    @Override
    protected int getLayoutStyle() {
        return 0;
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isHiddenActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Because isRootDashboard is always true here, the && short-circuits: this returns false
        // and the parent checker is never called.
        return !isRootDashboard() && parentChecker.check(this, "material");
    }


    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }


    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // call super
        super.onCreate(savedInstanceState);

        // set the toolbar title
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }


    public void onItemClick(View view, int position, long id, ViewDataBinding binding) {

        this.getResources().getStringArray(R.array.activity_000_titles);

        // navigate to the clicked object
        String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
        // A negative position (no adapter position) or one at or beyond the length of the class
        // list opens nothing.
        if (position >= 0 && position < classNames.length) {
            String activityClass;
            Bundle options = null;
            // With shared elements off, options stays null and the target opens without a scene
            // transition.
            if (useSharedElements) {
                String classNameToLaunch = classNames[position];
                // Reads the target activity's app_bar_layout attribute to decide which of its
                // views the tapped item's image and title should morph into.
                int attrValue = ActivityUtils.getAttributeValue(ActivityUtils.getActivityInfo(this, classNameToLaunch), R.attr.app_bar_layout);
                boolean withImage = false;
                boolean collapsingToolbar = false;
                // Layout to flags: standard_app_bar_no_image sets neither flag;
                // collapsing_app_bar_no_image sets only collapsingToolbar;
                // collapsing_app_bar_with_image sets both; any other value sets only withImage.
                switch (attrValue) {
                    case R.layout.standard_app_bar_no_image:
                        break;

                    case R.layout.collapsing_app_bar_no_image:
                        collapsingToolbar = true;
                        break;

                    case R.layout.collapsing_app_bar_with_image:
                        collapsingToolbar = true;
                        withImage = true;
                        break;

                    // any other app bar layout is treated like one that shows the image
                    default:
                        withImage = true;
                        break;
                }

                DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
                ConstraintLayout root = itemBinding.itemRoot;
                // Adding the item id keeps the transition names distinct between items; for
                // example, id 7 gives "item_root_7".
                if (root != null)
                    ViewCompat.setTransitionName(root, "item_root_" + id);

                ImageView image = itemBinding.itemImage;
                if (image != null)
                    ViewCompat.setTransitionName(image, "item_image_" + id);

                TextView title = itemBinding.itemTitle;

                final View statusBar = findViewById(android.R.id.statusBarBackground);
                final View navigationBar = findViewById(android.R.id.navigationBarBackground);

                // At most five pairs are added: image, title, both bar backgrounds and the
                // toolbar.
                List<Pair> pairs = new ArrayList<>(8);

                if (image != null)
                    pairs.add(Pair.create(image, !(image.getDrawable() instanceof ColorDrawable) && withImage ? "activity_image" : "app_bar_layout"));

                if (title != null) {
                    ViewCompat.setTransitionName(title, "item_title_" + id);
                    // The title morphs into the collapsing toolbar when the target uses one, and
                    // into the plain toolbar otherwise.
                    pairs.add(Pair.create(title, collapsingToolbar ? "collapsing_toolbar" : "toolbar"));
                }
                // The system bar backgrounds are paired under the platform's own names so they
                // take part in the transition. findViewById may return null for either of them,
                // and a shared element must be a view.
                if (statusBar != null)
                    pairs.add(Pair.create(statusBar, "android:status:background"));
                if (navigationBar != null)
                    pairs.add(Pair.create(navigationBar, "android:navigation:background"));
                // The toolbar field is added without a null check.
                pairs.add(Pair.create(toolbar, "toolbar"));

                activityClass = classNames[position];
                // The pairs become an options Bundle that Navigator receives with the class name.
                options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.toArray(new Pair[pairs.size()])).toBundle();
            } else {
                activityClass = classNames[position];
            }
            Navigator.navigateTo(this, activityClass, options);

            // we are no longer in a pending transition state
            GlobalState.pendingTransition = false;
            // Reset only after a launch is requested; a position outside the array leaves these
            // fields untouched.
            GlobalState.transitionCount = 0;
        }
    }


    @Override
    public void onItemClick(View view, ItemViewHolder holder) {
        // The holder's stable item id is forwarded because the transition names are built from it.
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}
