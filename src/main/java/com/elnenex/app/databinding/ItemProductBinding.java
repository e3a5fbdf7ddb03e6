/*
 * Wraps the views of the item_product layout, whose root is a MaterialCardView, in typed public
 * fields. inflate creates the tree, optionally adds it to a parent, and hands the root to bind.
 * bind resolves the eight required children by id, in declaration order, and builds the binding
 * only if all are present; otherwise it throws with the first missing id.
 */
package com.elnenex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.elnenex.app.R;

public final class ItemProductBinding implements ViewBinding {
    /**
     * Root card of the layout, returned by getRoot with its MaterialCardView type.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final CheckBox cbSelect;

    @NonNull
    public final FrameLayout frameThumb;

    @NonNull
    public final ImageView ivProductThumb;

    @NonNull
    public final TextView tvPhotoCountBadge;

    @NonNull
    public final TextView tvPlatformBadge;

    @NonNull
    public final TextView tvProductDate;

    @NonNull
    public final TextView tvProductTitle;

    @NonNull
    public final TextView tvStatusBadge;

    /**
     * Callable only from bind, after all eight lookups succeed, so no field is null. Most
     * parameters are TextView, so argument order at the call site decides which view lands in
     * which field.
     */
    private ItemProductBinding(@NonNull MaterialCardView rootView, @NonNull CheckBox cbSelect,
            @NonNull FrameLayout frameThumb, @NonNull ImageView ivProductThumb, @NonNull TextView tvPhotoCountBadge,
            @NonNull TextView tvPlatformBadge, @NonNull TextView tvProductDate, @NonNull TextView tvProductTitle,
            @NonNull TextView tvStatusBadge) {
        this.rootView = rootView;
        this.cbSelect = cbSelect;
        this.frameThumb = frameThumb;
        this.ivProductThumb = ivProductThumb;
        this.tvPhotoCountBadge = tvPhotoCountBadge;
        this.tvPlatformBadge = tvPlatformBadge;
        this.tvProductDate = tvProductDate;
        this.tvProductTitle = tvProductTitle;
        this.tvStatusBadge = tvStatusBadge;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemProductBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent: the root is not attached and gets no layout parameters from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProductBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent gives the root layout parameters sized for that container without adding
        // it. Adding is left to addView below, because an attached inflate would return the parent
        // instead of the card.
        View root = inflater.inflate(R.layout.item_product, parent, false);
        // A true attachToParent needs a non-null parent, which is used directly by addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The ids are resolved below rootView only. Passing a card that lacks one of these children
     * ends in the exception at the end.
     */
    @NonNull
    public static ItemProductBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        missingId: {
            // id is assigned before each lookup, so a break leaves the name of the failing view.
            // For example, with cbSelect and frameThumb present but ivProductThumb absent, the
            // message names ivProductThumb.
            id = R.id.cbSelect;
            CheckBox cbSelect = ViewBindings.findChildViewById(rootView, id);
            if (cbSelect == null) {
                break missingId;
            }

            id = R.id.frameThumb;
            FrameLayout frameThumb = ViewBindings.findChildViewById(rootView, id);
            if (frameThumb == null) {
                break missingId;
            }

            id = R.id.ivProductThumb;
            ImageView ivProductThumb = ViewBindings.findChildViewById(rootView, id);
            if (ivProductThumb == null) {
                break missingId;
            }

            id = R.id.tvPhotoCountBadge;
            TextView tvPhotoCountBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvPhotoCountBadge == null) {
                break missingId;
            }

            id = R.id.tvPlatformBadge;
            TextView tvPlatformBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvPlatformBadge == null) {
                break missingId;
            }

            id = R.id.tvProductDate;
            TextView tvProductDate = ViewBindings.findChildViewById(rootView, id);
            if (tvProductDate == null) {
                break missingId;
            }

            id = R.id.tvProductTitle;
            TextView tvProductTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvProductTitle == null) {
                break missingId;
            }

            id = R.id.tvStatusBadge;
            TextView tvStatusBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvStatusBadge == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded. The cast requires the root to be a
            // MaterialCardView.
            return new ItemProductBinding((MaterialCardView) rootView, cbSelect, frameThumb, ivProductThumb,
                    tvPhotoCountBadge, tvPlatformBadge, tvProductDate, tvProductTitle, tvStatusBadge);
        }
        // Only a break reaches this point. The resource name gives a readable form of the failing
        // id for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
