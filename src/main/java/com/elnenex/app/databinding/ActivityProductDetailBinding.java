/*
 * Holds typed references to the views of the activity_product_detail layout, so callers avoid
 * repeated id lookups. Both inflate overloads build the view tree from that layout and pass its
 * root to bind. bind finds each required child by id in a fixed order, then either builds the
 * binding or throws, naming the first absent id. Instances come only from bind, so every public
 * field refers to a child found under the root that getRoot returns, and none is null. The
 * layout's root must be a ScrollView, because bind casts it to that type.
 */
package com.elnenex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnenex.app.R;

public final class ActivityProductDetailBinding implements ViewBinding {
    /**
     * The layout root, kept private and exposed only through getRoot with its narrower ScrollView
     * type.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final Button btnCopyLink;

    @NonNull
    public final ImageButton btnDelete;

    @NonNull
    public final Button btnDeletePhoto;

    @NonNull
    public final Button btnOpenLink;

    @NonNull
    public final Button btnSingleExportZip;

    @NonNull
    public final ImageView ivDetailImage;

    @NonNull
    public final LinearLayout layoutGalleryThumbnails;

    @NonNull
    public final HorizontalScrollView scrollGallery;

    @NonNull
    public final TextView tvDetailDate;

    @NonNull
    public final TextView tvDetailDescription;

    @NonNull
    public final TextView tvDetailPlatform;

    @NonNull
    public final TextView tvDetailStatus;

    @NonNull
    public final TextView tvDetailTitle;

    @NonNull
    public final TextView tvDetailUrl;

    /**
     * Private, so bind is the only caller, and it calls this only after all fifteen lookups
     * succeed. The parameter order must match the call in bind: several parameters share a type,
     * so a swap would still compile but bind the wrong views.
     */
    private ActivityProductDetailBinding(@NonNull ScrollView rootView, @NonNull ImageButton btnBack,
            @NonNull Button btnCopyLink, @NonNull ImageButton btnDelete, @NonNull Button btnDeletePhoto,
            @NonNull Button btnOpenLink, @NonNull Button btnSingleExportZip, @NonNull ImageView ivDetailImage,
            @NonNull LinearLayout layoutGalleryThumbnails, @NonNull HorizontalScrollView scrollGallery,
            @NonNull TextView tvDetailDate, @NonNull TextView tvDetailDescription,
            @NonNull TextView tvDetailPlatform, @NonNull TextView tvDetailStatus, @NonNull TextView tvDetailTitle,
            @NonNull TextView tvDetailUrl) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnCopyLink = btnCopyLink;
        this.btnDelete = btnDelete;
        this.btnDeletePhoto = btnDeletePhoto;
        this.btnOpenLink = btnOpenLink;
        this.btnSingleExportZip = btnSingleExportZip;
        this.ivDetailImage = ivDetailImage;
        this.layoutGalleryThumbnails = layoutGalleryThumbnails;
        this.scrollGallery = scrollGallery;
        this.tvDetailDate = tvDetailDate;
        this.tvDetailDescription = tvDetailDescription;
        this.tvDetailPlatform = tvDetailPlatform;
        this.tvDetailStatus = tvDetailStatus;
        this.tvDetailTitle = tvDetailTitle;
        this.tvDetailUrl = tvDetailUrl;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        // Returns the same view that was given to bind, not a new inflation.
        return rootView;
    }

    @NonNull
    public static ActivityProductDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as passing no parent: the root gets no layout parameters from a parent and is not
        // attached, so the caller must place it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityProductDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates without attaching even when attaching is requested, because LayoutInflater
        // returns the parent rather than the new view when it attaches, and bind needs the
        // layout's own root. A non-null parent still supplies layout parameters.
        View root = inflater.inflate(R.layout.activity_product_detail, parent, false);
        // When attachToParent is true, parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Can also be used on a view tree that was inflated elsewhere. The ids are searched among the
     * children of rootView, so the root's own id is not matched.
     */
    @NonNull
    public static ActivityProductDetailBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        missingId: {
            // Each id is stored before its lookup so that, after a break, id still names the view
            // that failed. For example, if btnBack and btnCopyLink are found but btnDelete is not,
            // id holds R.id.btnDelete when the block exits.
            id = R.id.btnBack;
            // The lookup is generic and its result takes the variable's type, so a view with this
            // id but another class fails with ClassCastException here, not with the missing-view
            // error.
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnCopyLink;
            Button btnCopyLink = ViewBindings.findChildViewById(rootView, id);
            if (btnCopyLink == null) {
                break missingId;
            }

            id = R.id.btnDelete;
            ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnDelete == null) {
                break missingId;
            }

            id = R.id.btnDeletePhoto;
            Button btnDeletePhoto = ViewBindings.findChildViewById(rootView, id);
            if (btnDeletePhoto == null) {
                break missingId;
            }

            id = R.id.btnOpenLink;
            Button btnOpenLink = ViewBindings.findChildViewById(rootView, id);
            if (btnOpenLink == null) {
                break missingId;
            }

            id = R.id.btnSingleExportZip;
            Button btnSingleExportZip = ViewBindings.findChildViewById(rootView, id);
            if (btnSingleExportZip == null) {
                break missingId;
            }

            id = R.id.ivDetailImage;
            ImageView ivDetailImage = ViewBindings.findChildViewById(rootView, id);
            if (ivDetailImage == null) {
                break missingId;
            }

            id = R.id.layoutGalleryThumbnails;
            LinearLayout layoutGalleryThumbnails = ViewBindings.findChildViewById(rootView, id);
            if (layoutGalleryThumbnails == null) {
                break missingId;
            }

            id = R.id.scrollGallery;
            HorizontalScrollView scrollGallery = ViewBindings.findChildViewById(rootView, id);
            if (scrollGallery == null) {
                break missingId;
            }

            id = R.id.tvDetailDate;
            TextView tvDetailDate = ViewBindings.findChildViewById(rootView, id);
            if (tvDetailDate == null) {
                break missingId;
            }

            id = R.id.tvDetailDescription;
            TextView tvDetailDescription = ViewBindings.findChildViewById(rootView, id);
            if (tvDetailDescription == null) {
                break missingId;
            }

            id = R.id.tvDetailPlatform;
            TextView tvDetailPlatform = ViewBindings.findChildViewById(rootView, id);
            if (tvDetailPlatform == null) {
                break missingId;
            }

            id = R.id.tvDetailStatus;
            TextView tvDetailStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvDetailStatus == null) {
                break missingId;
            }

            id = R.id.tvDetailTitle;
            TextView tvDetailTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvDetailTitle == null) {
                break missingId;
            }

            id = R.id.tvDetailUrl;
            TextView tvDetailUrl = ViewBindings.findChildViewById(rootView, id);
            if (tvDetailUrl == null) {
                break missingId;
            }

            // Reached only when all fifteen lookups returned a view. The cast throws
            // ClassCastException if the root is not a ScrollView.
            return new ActivityProductDetailBinding((ScrollView) rootView, btnBack, btnCopyLink, btnDelete,
                    btnDeletePhoto, btnOpenLink, btnSingleExportZip, ivDetailImage, layoutGalleryThumbnails,
                    scrollGallery, tvDetailDate, tvDetailDescription, tvDetailPlatform, tvDetailStatus,
                    tvDetailTitle, tvDetailUrl);
        }
        // Runs only after a break. getResourceName turns the numeric id into its readable resource
        // name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is reported as NullPointerException, so a caller catching other exception
        // types will not intercept it.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
