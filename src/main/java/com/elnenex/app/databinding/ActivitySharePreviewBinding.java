/*
 * Gives typed access to the views of the activity_share_preview layout. Either inflate overload
 * builds the tree and forwards its root to bind. bind looks up each required child by id in a
 * fixed order and throws on the first one that is absent, so a returned binding always has every
 * field set. The root is cast to ScrollView, so the layout must use that type at its top level.
 * The fields are public and final: callers read them directly but cannot reassign them.
 */
package com.elnenex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.elnenex.app.R;

public final class ActivitySharePreviewBinding implements ViewBinding {
    /**
     * Private layout root, returned by getRoot as a ScrollView rather than a plain View.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button btnCancel;

    @NonNull
    public final Button btnSave;

    @NonNull
    public final Button btnUpdateExisting;

    @NonNull
    public final MaterialCardView cardDuplicate;

    @NonNull
    public final MaterialCardView cardImagePreview;

    @NonNull
    public final EditText etDescription;

    @NonNull
    public final EditText etTitle;

    @NonNull
    public final EditText etUrl;

    @NonNull
    public final ImageView ivPreview;

    @NonNull
    public final LinearLayout layoutLoading;

    @NonNull
    public final TextView tvCompletenessBadge;

    @NonNull
    public final TextView tvDuplicateDetail;

    @NonNull
    public final TextView tvLoadingText;

    @NonNull
    public final TextView tvSubtitle;

    /**
     * Only bind constructs this, after all fourteen views were found. The argument order in bind
     * must follow this parameter list, because same-typed parameters such as the three EditText
     * views would accept a swapped argument without a compile error.
     */
    private ActivitySharePreviewBinding(@NonNull ScrollView rootView, @NonNull Button btnCancel,
            @NonNull Button btnSave, @NonNull Button btnUpdateExisting, @NonNull MaterialCardView cardDuplicate,
            @NonNull MaterialCardView cardImagePreview, @NonNull EditText etDescription, @NonNull EditText etTitle,
            @NonNull EditText etUrl, @NonNull ImageView ivPreview, @NonNull LinearLayout layoutLoading,
            @NonNull TextView tvCompletenessBadge, @NonNull TextView tvDuplicateDetail,
            @NonNull TextView tvLoadingText, @NonNull TextView tvSubtitle) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnSave = btnSave;
        this.btnUpdateExisting = btnUpdateExisting;
        this.cardDuplicate = cardDuplicate;
        this.cardImagePreview = cardImagePreview;
        this.etDescription = etDescription;
        this.etTitle = etTitle;
        this.etUrl = etUrl;
        this.ivPreview = ivPreview;
        this.layoutLoading = layoutLoading;
        this.tvCompletenessBadge = tvCompletenessBadge;
        this.tvDuplicateDetail = tvDuplicateDetail;
        this.tvLoadingText = tvLoadingText;
        this.tvSubtitle = tvSubtitle;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        // Returns the view bind received, so it is the root of the inflated layout, not any parent
        // it was added to.
        return rootView;
    }

    @NonNull
    public static ActivitySharePreviewBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root is neither attached nor given layout parameters
        // from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySharePreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here, because an attached inflate returns the parent
        // instead of the new root. Attaching happens afterwards through addView, which keeps the
        // root that bind receives correct.
        View root = inflater.inflate(R.layout.activity_share_preview, parent, false);
        // parent must be non-null when attachToParent is true, because it is dereferenced here.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any inflated tree whose children carry these ids. The search covers only
     * descendants of rootView, not rootView itself.
     */
    @NonNull
    public static ActivitySharePreviewBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        missingId: {
            // Setting id ahead of each lookup keeps the failing id available after the break. If
            // btnCancel and btnSave exist but btnUpdateExisting does not, the error names
            // btnUpdateExisting and the later views are never looked up.
            id = R.id.btnCancel;
            Button btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btnSave;
            Button btnSave = ViewBindings.findChildViewById(rootView, id);
            if (btnSave == null) {
                break missingId;
            }

            id = R.id.btnUpdateExisting;
            Button btnUpdateExisting = ViewBindings.findChildViewById(rootView, id);
            if (btnUpdateExisting == null) {
                break missingId;
            }

            id = R.id.cardDuplicate;
            // The lookup's return type is inferred from this declaration, so a view with this id
            // that is not a MaterialCardView fails with ClassCastException, not the missing-view
            // message.
            MaterialCardView cardDuplicate = ViewBindings.findChildViewById(rootView, id);
            if (cardDuplicate == null) {
                break missingId;
            }

            id = R.id.cardImagePreview;
            MaterialCardView cardImagePreview = ViewBindings.findChildViewById(rootView, id);
            if (cardImagePreview == null) {
                break missingId;
            }

            id = R.id.etDescription;
            EditText etDescription = ViewBindings.findChildViewById(rootView, id);
            if (etDescription == null) {
                break missingId;
            }

            id = R.id.etTitle;
            EditText etTitle = ViewBindings.findChildViewById(rootView, id);
            if (etTitle == null) {
                break missingId;
            }

            id = R.id.etUrl;
            EditText etUrl = ViewBindings.findChildViewById(rootView, id);
            if (etUrl == null) {
                break missingId;
            }

            id = R.id.ivPreview;
            ImageView ivPreview = ViewBindings.findChildViewById(rootView, id);
            if (ivPreview == null) {
                break missingId;
            }

            id = R.id.layoutLoading;
            LinearLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
            if (layoutLoading == null) {
                break missingId;
            }

            id = R.id.tvCompletenessBadge;
            TextView tvCompletenessBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvCompletenessBadge == null) {
                break missingId;
            }

            id = R.id.tvDuplicateDetail;
            TextView tvDuplicateDetail = ViewBindings.findChildViewById(rootView, id);
            if (tvDuplicateDetail == null) {
                break missingId;
            }

            id = R.id.tvLoadingText;
            TextView tvLoadingText = ViewBindings.findChildViewById(rootView, id);
            if (tvLoadingText == null) {
                break missingId;
            }

            id = R.id.tvSubtitle;
            TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvSubtitle == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded. A root that is not a ScrollView fails here
            // with ClassCastException.
            return new ActivitySharePreviewBinding((ScrollView) rootView, btnCancel, btnSave, btnUpdateExisting,
                    cardDuplicate, cardImagePreview, etDescription, etTitle, etUrl, ivPreview, layoutLoading,
                    tvCompletenessBadge, tvDuplicateDetail, tvLoadingText, tvSubtitle);
        }
        // Reached only through a break. The numeric id is converted to its resource name so the
        // message identifies the view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
