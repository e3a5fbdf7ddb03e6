/*
 * Binds the license screen layout to typed view references. inflate builds the view tree from the
 * activity_license layout and hands its root to bind. bind looks up each of fourteen child views
 * by resource id and passes them, with the root cast to ScrollView, to the private constructor.
 * After construction every public field is final and non-null, so callers can read them without
 * checks. A layout that lacks any listed id makes bind throw instead of returning a partial
 * binding.
 */
package com.elnenex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elnenex.app.R;

public final class ActivityLicenseBinding implements ViewBinding {
    /**
     * Root of the inflated tree, kept private and reachable only through getRoot, which returns it
     * typed as ScrollView.
     */
    private final ScrollView rootView;

    /**
     * Each view field is assigned once in the constructor from a lookup that bind has already
     * checked for null, in the same order as the constructor parameters.
     */
    @NonNull public final MaterialButton btnActivate;
    @NonNull public final MaterialButton btnDeactivate;
    @NonNull public final MaterialButton btnPresetLocal;
    @NonNull public final MaterialButton btnPresetProd;
    @NonNull public final MaterialCardView cardActiveLicense;
    @NonNull public final TextInputEditText etLicenseKey;
    @NonNull public final TextInputEditText etServerUrl;
    @NonNull public final TextInputLayout tilLicenseKey;
    @NonNull public final TextInputLayout tilServerUrl;
    @NonNull public final TextView tvActiveExpiry;
    @NonNull public final TextView tvActiveKey;
    @NonNull public final TextView tvDeviceAlias;
    @NonNull public final TextView tvHardwareId;
    @NonNull public final TextView tvStatusMsg;

    /**
     * Private, so instances come only from bind, which has confirmed that every argument was
     * found.
     */
    private ActivityLicenseBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnActivate,
            @NonNull MaterialButton btnDeactivate, @NonNull MaterialButton btnPresetLocal,
            @NonNull MaterialButton btnPresetProd, @NonNull MaterialCardView cardActiveLicense,
            @NonNull TextInputEditText etLicenseKey, @NonNull TextInputEditText etServerUrl,
            @NonNull TextInputLayout tilLicenseKey, @NonNull TextInputLayout tilServerUrl,
            @NonNull TextView tvActiveExpiry, @NonNull TextView tvActiveKey,
            @NonNull TextView tvDeviceAlias, @NonNull TextView tvHardwareId,
            @NonNull TextView tvStatusMsg) {
        this.rootView = rootView;
        this.btnActivate = btnActivate;
        this.btnDeactivate = btnDeactivate;
        this.btnPresetLocal = btnPresetLocal;
        this.btnPresetProd = btnPresetProd;
        this.cardActiveLicense = cardActiveLicense;
        this.etLicenseKey = etLicenseKey;
        this.etServerUrl = etServerUrl;
        this.tilLicenseKey = tilLicenseKey;
        this.tilServerUrl = tilServerUrl;
        this.tvActiveExpiry = tvActiveExpiry;
        this.tvActiveKey = tvActiveKey;
        this.tvDeviceAlias = tvDeviceAlias;
        this.tvHardwareId = tvHardwareId;
        this.tvStatusMsg = tvStatusMsg;
    }

    @NonNull @Override public ScrollView getRoot() { return rootView; }

    @NonNull
    public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and no attachment, so LayoutInflater has no parent to build root layout
        // parameters from, and the caller must place getRoot() into a container itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so LayoutInflater can build layout parameters that match its
        // type. Attachment is always false here and is done by hand on the next line, so the
        // returned view is the layout root rather than the parent. When attachToParent is true,
        // parent must be non-null.
        View root = inflater.inflate(R.layout.activity_license, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityLicenseBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup, so when a lookup fails it still holds the id that
        // was missing, and the exception message reports that id.
        int id;
        // Lookups run in a fixed order and stop at the first null. For example, if btnActivate and
        // btnDeactivate are found but btnPresetLocal is not, the nesting falls through to the
        // throw with id equal to R.id.btnPresetLocal.
        id = R.id.btnActivate; MaterialButton btnActivate = ViewBindings.findChildViewById(rootView, id);
        if (btnActivate != null) { id = R.id.btnDeactivate; MaterialButton btnDeactivate = ViewBindings.findChildViewById(rootView, id);
        if (btnDeactivate != null) { id = R.id.btnPresetLocal; MaterialButton btnPresetLocal = ViewBindings.findChildViewById(rootView, id);
        if (btnPresetLocal != null) { id = R.id.btnPresetProd; MaterialButton btnPresetProd = ViewBindings.findChildViewById(rootView, id);
        if (btnPresetProd != null) { id = R.id.cardActiveLicense; MaterialCardView cardActiveLicense = ViewBindings.findChildViewById(rootView, id);
        if (cardActiveLicense != null) { id = R.id.etLicenseKey; TextInputEditText etLicenseKey = ViewBindings.findChildViewById(rootView, id);
        if (etLicenseKey != null) { id = R.id.etServerUrl; TextInputEditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
        if (etServerUrl != null) { id = R.id.tilLicenseKey; TextInputLayout tilLicenseKey = ViewBindings.findChildViewById(rootView, id);
        if (tilLicenseKey != null) { id = R.id.tilServerUrl; TextInputLayout tilServerUrl = ViewBindings.findChildViewById(rootView, id);
        if (tilServerUrl != null) { id = R.id.tvActiveExpiry; TextView tvActiveExpiry = ViewBindings.findChildViewById(rootView, id);
        if (tvActiveExpiry != null) { id = R.id.tvActiveKey; TextView tvActiveKey = ViewBindings.findChildViewById(rootView, id);
        if (tvActiveKey != null) { id = R.id.tvDeviceAlias; TextView tvDeviceAlias = ViewBindings.findChildViewById(rootView, id);
        if (tvDeviceAlias != null) { id = R.id.tvHardwareId; TextView tvHardwareId = ViewBindings.findChildViewById(rootView, id);
        if (tvHardwareId != null) { id = R.id.tvStatusMsg; TextView tvStatusMsg = ViewBindings.findChildViewById(rootView, id);
        if (tvStatusMsg != null) {
          // Reached only when all fourteen lookups returned non-null. The cast throws
          // ClassCastException if the bound root is not a ScrollView.
          return new ActivityLicenseBinding((ScrollView) rootView, btnActivate, btnDeactivate,
              btnPresetLocal, btnPresetProd, cardActiveLicense, etLicenseKey, etServerUrl,
              tilLicenseKey, tilServerUrl, tvActiveExpiry, tvActiveKey, tvDeviceAlias,
              tvHardwareId, tvStatusMsg);
        }}}}}}}}}}}}}}
        // Appends the resource name of the first missing id to the message, so a layout edit that
        // drops or renames a view fails here at bind time rather than later at a field access.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
