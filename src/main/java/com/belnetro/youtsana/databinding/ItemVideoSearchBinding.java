/*
 * Binds the five views of one item_video_search entry, a thumbnail and four text views, to typed
 * fields on a MaterialCardView root. Both inflate overloads build the entry from the layout and
 * delegate to bind, which checks each ID in turn and throws on the first one not found. The
 * constructor is private and called only after every check, so each public field of a returned
 * binding is non-null.
 */
package com.belnetro.youtsana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.belnetro.youtsana.R;

public final class ItemVideoSearchBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final TextView itemChannel;

    @NonNull
    public final TextView itemDuration;

    @NonNull
    public final ShapeableImageView itemThumbnail;

    @NonNull
    public final TextView itemTitle;

    @NonNull
    public final TextView itemViews;

    private ItemVideoSearchBinding(@NonNull MaterialCardView rootView,
                                   @NonNull TextView itemChannel, @NonNull TextView itemDuration,
                                   @NonNull ShapeableImageView itemThumbnail,
                                   @NonNull TextView itemTitle, @NonNull TextView itemViews) {
        this.rootView = rootView;
        this.itemChannel = itemChannel;
        this.itemDuration = itemDuration;
        this.itemThumbnail = itemThumbnail;
        this.itemTitle = itemTitle;
        this.itemViews = itemViews;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        // Returns the root as a MaterialCardView, so callers can use card methods on it without
        // casting.
        return rootView;
    }

    @NonNull
    public static ItemVideoSearchBinding inflate(@NonNull LayoutInflater inflater) {
        // Produces a detached entry; the caller is responsible for adding getRoot to a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVideoSearchBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps root as the card itself rather than the parent. A true
        // attachToParent then adds it explicitly, which requires a non-null parent.
        View root = inflater.inflate(R.layout.item_video_search, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVideoSearchBinding bind(@NonNull View rootView) {
        // Each lookup breaks out with the ID of the first missing view.
        int id;
        // id is set before each lookup and is the value left in scope when break exits the block.
        // The five lookups follow field-name order, so with itemDuration and itemViews both
        // missing, the error names itemDuration.
        missingId: {
            id = R.id.itemChannel;
            TextView itemChannel = ViewBindings.findChildViewById(rootView, id);
            if (itemChannel == null) {
                break missingId;
            }

            id = R.id.itemDuration;
            TextView itemDuration = ViewBindings.findChildViewById(rootView, id);
            if (itemDuration == null) {
                break missingId;
            }

            id = R.id.itemThumbnail;
            ShapeableImageView itemThumbnail = ViewBindings.findChildViewById(rootView, id);
            if (itemThumbnail == null) {
                break missingId;
            }

            id = R.id.itemTitle;
            TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
            if (itemTitle == null) {
                break missingId;
            }

            id = R.id.itemViews;
            TextView itemViews = ViewBindings.findChildViewById(rootView, id);
            if (itemViews == null) {
                break missingId;
            }

            // The cast happens only after all five views are found; a top view that is not a
            // MaterialCardView throws ClassCastException here.
            return new ItemVideoSearchBinding((MaterialCardView) rootView, itemChannel, itemDuration,
                    itemThumbnail, itemTitle, itemViews);
        }
        // getResourceName turns the failing ID into a readable name for the message, and it runs
        // only on this failure path.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here means a binding with a missing view is never returned to the caller.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
