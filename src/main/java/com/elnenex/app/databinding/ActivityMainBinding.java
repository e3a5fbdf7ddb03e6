/*
 * Holds typed references to the twenty views of the main screen layout, including the product
 * RecyclerView, the search field, the filter and export buttons, the license card and the floating
 * switch. inflate builds the tree from activity_main and passes it to bind. bind resolves each id
 * under the root in a fixed order and constructs the binding only if all twenty are present, and
 * the root itself must be a CoordinatorLayout. The object keeps no state beyond these final
 * references, so it is built once per inflated tree and read freely afterward.
 */
package com.elnenex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.elnenex.app.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Private root, returned by getRoot as a CoordinatorLayout rather than a plain View, so
     * callers can use its specific API without casting.
     */
    private final CoordinatorLayout rootView;

    /**
     * The declared field types matter because findChildViewById returns whatever type the
     * assignment in bind expects. If the layout holds a view of a different class, for instance a
     * plain Button where MaterialButton is declared for btnSyncAll, bind fails with
     * ClassCastException rather than finding null.
     */
    @NonNull public final Button btnExportJson;
    @NonNull public final Button btnExportZip;
    @NonNull public final Button btnFilterAll;
    @NonNull public final Button btnFilterComplete;
    @NonNull public final Button btnFilterPartial;
    /**
     * btnHelp is an ImageButton rather than a Button, so text-related Button methods are not
     * available on this field.
     */
    @NonNull public final ImageButton btnHelp;
    @NonNull public final Button btnManualInput;
    @NonNull public final MaterialButton btnSyncAll;
    @NonNull public final MaterialCardView cardLicense;
    @NonNull public final MaterialCardView cardSelectionBar;
    @NonNull public final EditText etSearch;
    @NonNull public final LinearLayout layoutEmpty;
    @NonNull public final RecyclerView rvProducts;
    @NonNull public final MaterialSwitch switchFloating;
    @NonNull public final TextView tvAppTitle;
    @NonNull public final TextView tvLicenseIcon;
    @NonNull public final TextView tvLicenseSubtitle;
    @NonNull public final TextView tvLicenseTitle;
    @NonNull public final TextView tvSelectedCount;
    @NonNull public final TextView tvTotalCount;

    /**
     * Only bind calls this, after every lookup has succeeded, so all twenty view arguments are
     * non-null.
     */
    private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull Button btnExportJson,
            @NonNull Button btnExportZip, @NonNull Button btnFilterAll,
            @NonNull Button btnFilterComplete, @NonNull Button btnFilterPartial,
            @NonNull ImageButton btnHelp, @NonNull Button btnManualInput,
            @NonNull MaterialButton btnSyncAll, @NonNull MaterialCardView cardLicense,
            @NonNull MaterialCardView cardSelectionBar, @NonNull EditText etSearch,
            @NonNull LinearLayout layoutEmpty, @NonNull RecyclerView rvProducts,
            @NonNull MaterialSwitch switchFloating, @NonNull TextView tvAppTitle,
            @NonNull TextView tvLicenseIcon, @NonNull TextView tvLicenseSubtitle,
            @NonNull TextView tvLicenseTitle, @NonNull TextView tvSelectedCount,
            @NonNull TextView tvTotalCount) {
        this.rootView = rootView;
        this.btnExportJson = btnExportJson;
        this.btnExportZip = btnExportZip;
        this.btnFilterAll = btnFilterAll;
        this.btnFilterComplete = btnFilterComplete;
        this.btnFilterPartial = btnFilterPartial;
        this.btnHelp = btnHelp;
        this.btnManualInput = btnManualInput;
        this.btnSyncAll = btnSyncAll;
        this.cardLicense = cardLicense;
        this.cardSelectionBar = cardSelectionBar;
        this.etSearch = etSearch;
        this.layoutEmpty = layoutEmpty;
        this.rvProducts = rvProducts;
        this.switchFloating = switchFloating;
        this.tvAppTitle = tvAppTitle;
        this.tvLicenseIcon = tvLicenseIcon;
        this.tvLicenseSubtitle = tvLicenseSubtitle;
        this.tvLicenseTitle = tvLicenseTitle;
        this.tvSelectedCount = tvSelectedCount;
        this.tvTotalCount = tvTotalCount;
    }

    @NonNull @Override public CoordinatorLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attachment, which leaves the caller responsible for
        // adding getRoot() to a window or container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false makes LayoutInflater return the layout root itself,
        // while parent, if given, only supplies layout parameters. Attachment is then done
        // explicitly, which needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) parent.addView(root);
        // Binding always runs on the newly inflated root, whether or not it was attached.
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Holds the id currently being looked up. After a failed lookup it still names the view
        // that the exception message reports.
        int id;
        // Each lookup is nested inside the success of the previous one. For example, if the first
        // nineteen views exist but tvTotalCount does not, execution skips the constructor and
        // leaves id equal to R.id.tvTotalCount for the throw below.
        id = R.id.btnExportJson; Button btnExportJson = ViewBindings.findChildViewById(rootView, id);
        if (btnExportJson != null) { id = R.id.btnExportZip; Button btnExportZip = ViewBindings.findChildViewById(rootView, id);
        if (btnExportZip != null) { id = R.id.btnFilterAll; Button btnFilterAll = ViewBindings.findChildViewById(rootView, id);
        if (btnFilterAll != null) { id = R.id.btnFilterComplete; Button btnFilterComplete = ViewBindings.findChildViewById(rootView, id);
        if (btnFilterComplete != null) { id = R.id.btnFilterPartial; Button btnFilterPartial = ViewBindings.findChildViewById(rootView, id);
        if (btnFilterPartial != null) { id = R.id.btnHelp; ImageButton btnHelp = ViewBindings.findChildViewById(rootView, id);
        if (btnHelp != null) { id = R.id.btnManualInput; Button btnManualInput = ViewBindings.findChildViewById(rootView, id);
        if (btnManualInput != null) { id = R.id.btnSyncAll; MaterialButton btnSyncAll = ViewBindings.findChildViewById(rootView, id);
        if (btnSyncAll != null) { id = R.id.cardLicense; MaterialCardView cardLicense = ViewBindings.findChildViewById(rootView, id);
        if (cardLicense != null) { id = R.id.cardSelectionBar; MaterialCardView cardSelectionBar = ViewBindings.findChildViewById(rootView, id);
        if (cardSelectionBar != null) { id = R.id.etSearch; EditText etSearch = ViewBindings.findChildViewById(rootView, id);
        if (etSearch != null) { id = R.id.layoutEmpty; LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
        if (layoutEmpty != null) { id = R.id.rvProducts; RecyclerView rvProducts = ViewBindings.findChildViewById(rootView, id);
        if (rvProducts != null) { id = R.id.switchFloating; MaterialSwitch switchFloating = ViewBindings.findChildViewById(rootView, id);
        if (switchFloating != null) { id = R.id.tvAppTitle; TextView tvAppTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvAppTitle != null) { id = R.id.tvLicenseIcon; TextView tvLicenseIcon = ViewBindings.findChildViewById(rootView, id);
        if (tvLicenseIcon != null) { id = R.id.tvLicenseSubtitle; TextView tvLicenseSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvLicenseSubtitle != null) { id = R.id.tvLicenseTitle; TextView tvLicenseTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvLicenseTitle != null) { id = R.id.tvSelectedCount; TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
        if (tvSelectedCount != null) { id = R.id.tvTotalCount; TextView tvTotalCount = ViewBindings.findChildViewById(rootView, id);
        if (tvTotalCount != null) {
          // The root cast assumes the layout's top element is a CoordinatorLayout. Any other root
          // class throws ClassCastException here, even when all twenty children were found.
          return new ActivityMainBinding((CoordinatorLayout) rootView, btnExportJson, btnExportZip,
              btnFilterAll, btnFilterComplete, btnFilterPartial, btnHelp, btnManualInput,
              btnSyncAll, cardLicense, cardSelectionBar, etSearch, layoutEmpty, rvProducts,
              switchFloating, tvAppTitle, tvLicenseIcon, tvLicenseSubtitle, tvLicenseTitle,
              tvSelectedCount, tvTotalCount);
        }}}}}}}}}}}}}}}}}}}}
        // Reports the resource name of the first missing id, so a view removed from or renamed in
        // activity_main is caught as soon as the screen is bound, not at some later field access.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
