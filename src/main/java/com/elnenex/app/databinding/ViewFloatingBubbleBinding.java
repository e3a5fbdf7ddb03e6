/*
 * Binds the view_floating_bubble layout, whose top-level view is a LinearLayout, to typed fields.
 * The inflate overloads create the tree from that layout and defer to bind. bind locates each of
 * the eight required children by id, stopping at the first that is missing and reporting its
 * resource name in a NullPointerException. Because the constructor is private and called only from
 * bind after every lookup, each field of a returned binding is non-null.
 */
package com.elnenex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnenex.app.R;

public final class ViewFloatingBubbleBinding implements ViewBinding {
    /**
     * LinearLayout root of the layout, available through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnCloseBubble;

    @NonNull
    public final CardView bubbleCard;

    @NonNull
    public final CardView cardFloatingNotice;

    @NonNull
    public final ProgressBar pbBubbleLoading;

    @NonNull
    public final TextView tvBubbleIcon;

    @NonNull
    public final TextView tvBubbleLabel;

    @NonNull
    public final TextView tvNoticeDetail;

    @NonNull
    public final TextView tvNoticeTitle;

    /**
     * Reached only from bind, once all eight views were found. Three parameters are TextView and
     * two are CardView, so the call in bind must keep this order to bind each field to the right
     * view.
     */
    private ViewFloatingBubbleBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnCloseBubble,
            @NonNull CardView bubbleCard, @NonNull CardView cardFloatingNotice, @NonNull ProgressBar pbBubbleLoading,
            @NonNull TextView tvBubbleIcon, @NonNull TextView tvBubbleLabel, @NonNull TextView tvNoticeDetail,
            @NonNull TextView tvNoticeTitle) {
        this.rootView = rootView;
        this.btnCloseBubble = btnCloseBubble;
        this.bubbleCard = bubbleCard;
        this.cardFloatingNotice = cardFloatingNotice;
        this.pbBubbleLoading = pbBubbleLoading;
        this.tvBubbleIcon = tvBubbleIcon;
        this.tvBubbleLabel = tvBubbleLabel;
        this.tvNoticeDetail = tvNoticeDetail;
        this.tvNoticeTitle = tvNoticeTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewFloatingBubbleBinding inflate(@NonNull LayoutInflater inflater) {
        // Creates the tree with no parent and does not attach it, so the caller must supply layout
        // parameters when adding the root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewFloatingBubbleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Never attaches during inflation, because attaching would make the call return the
        // parent. The new root is added separately so that bind still receives it.
        View root = inflater.inflate(R.layout.view_floating_bubble, parent, false);
        // With attachToParent true, parent must not be null, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Accepts any already-inflated tree. Only descendants of rootView are searched for the ids.
     */
    @NonNull
    public static ViewFloatingBubbleBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        missingId: {
            // Each id is recorded before its lookup, so the exception names the first absent view.
            // For example, if btnCloseBubble is found but bubbleCard is not, id holds
            // R.id.bubbleCard and no further lookups run.
            id = R.id.btnCloseBubble;
            ImageButton btnCloseBubble = ViewBindings.findChildViewById(rootView, id);
            if (btnCloseBubble == null) {
                break missingId;
            }

            id = R.id.bubbleCard;
            CardView bubbleCard = ViewBindings.findChildViewById(rootView, id);
            if (bubbleCard == null) {
                break missingId;
            }

            id = R.id.cardFloatingNotice;
            CardView cardFloatingNotice = ViewBindings.findChildViewById(rootView, id);
            if (cardFloatingNotice == null) {
                break missingId;
            }

            id = R.id.pbBubbleLoading;
            // The lookup is typed by this variable, so a view with this id that is not a
            // ProgressBar raises ClassCastException instead of the missing-view error.
            ProgressBar pbBubbleLoading = ViewBindings.findChildViewById(rootView, id);
            if (pbBubbleLoading == null) {
                break missingId;
            }

            id = R.id.tvBubbleIcon;
            TextView tvBubbleIcon = ViewBindings.findChildViewById(rootView, id);
            if (tvBubbleIcon == null) {
                break missingId;
            }

            id = R.id.tvBubbleLabel;
            TextView tvBubbleLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvBubbleLabel == null) {
                break missingId;
            }

            id = R.id.tvNoticeDetail;
            TextView tvNoticeDetail = ViewBindings.findChildViewById(rootView, id);
            if (tvNoticeDetail == null) {
                break missingId;
            }

            id = R.id.tvNoticeTitle;
            TextView tvNoticeTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvNoticeTitle == null) {
                break missingId;
            }

            // Runs only after every lookup succeeded. The cast throws ClassCastException if the
            // layout root is not a LinearLayout.
            return new ViewFloatingBubbleBinding((LinearLayout) rootView, btnCloseBubble, bubbleCard,
                    cardFloatingNotice, pbBubbleLoading, tvBubbleIcon, tvBubbleLabel, tvNoticeDetail,
                    tvNoticeTitle);
        }
        // Reached only after a break. getResourceName converts the stored id into a readable name
        // for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
