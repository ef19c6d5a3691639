/*
 * Binds the three views of one item_playlist row, a thumbnail and two text views, to typed fields.
 * inflate builds the row from the layout and passes its root to bind. bind looks each view up by
 * ID and throws if any is absent, so a returned binding always has all three fields set.
 */
package com.belnetro.youtsana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.belnetro.youtsana.R;

public final class ItemPlaylistBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ShapeableImageView ivThumb;

    @NonNull
    public final TextView tvAuthor;

    @NonNull
    public final TextView tvTitle;

    private ItemPlaylistBinding(@NonNull LinearLayout rootView,
                                @NonNull ShapeableImageView ivThumb, @NonNull TextView tvAuthor,
                                @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.ivThumb = ivThumb;
        this.tvAuthor = tvAuthor;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPlaylistBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps root as the row's own top view. A given parent only supplies the
        // root's layout parameters, and attaching is left to the check below, which needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.item_playlist, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPlaylistBinding bind(@NonNull View rootView) {
        // Each lookup breaks out with the ID of the first missing view.
        int id;
        missingId: {
            // Lookups run in the order ivThumb, tvAuthor, tvTitle. If tvAuthor and tvTitle are
            // both absent, id still holds R.id.tvAuthor at the break, and that view is the one
            // named.
            id = R.id.ivThumb;
            ShapeableImageView ivThumb = ViewBindings.findChildViewById(rootView, id);
            if (ivThumb == null) {
                break missingId;
            }

            id = R.id.tvAuthor;
            TextView tvAuthor = ViewBindings.findChildViewById(rootView, id);
            if (tvAuthor == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The cast requires the top view of item_playlist to be a LinearLayout; any other type
            // throws ClassCastException after all three lookups have passed.
            return new ItemPlaylistBinding((LinearLayout) rootView, ivThumb, tvAuthor, tvTitle);
        }
        // The ID is resolved to a name, such as com.belnetro.youtsana:id/tvAuthor, only on failure.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
