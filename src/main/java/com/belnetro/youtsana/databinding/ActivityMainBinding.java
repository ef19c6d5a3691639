/*
 * Binds the views of the activity_main layout to typed fields, so callers reach them without
 * repeated findViewById calls. Either inflate overload builds the view tree from the layout and
 * passes its root to bind. bind looks up each of the 26 child views by resource ID, then hands
 * them with the root to the private constructor. A binding exists only when every lookup
 * succeeded, so each public field holds a non-null view. A missing view makes bind throw instead
 * of returning a partial binding.
 */
package com.belnetro.youtsana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.belnetro.youtsana.R;

/**
 * The fields point into the tree under rootView, and the binding keeps no other state, so it
 * reflects that one inflated tree only.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the bound tree, kept private and exposed through getRoot with its concrete
     * LinearLayout type.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * The public view fields are final and set only in the constructor, so they never change after
     * bind returns; each one matches the R.id entry of the same name.
     */
    @NonNull
    public final MaterialButton btnClearPlaylist;

    @NonNull
    public final ImageButton btnCloseCard;

    @NonNull
    public final MaterialButton btnFetch;

    @NonNull
    public final Button btnPaste;

    @NonNull
    public final MaterialCardView cardBannerAd;

    @NonNull
    public final MaterialCardView cardVideoInfo;

    @NonNull
    public final EditText etUrl;

    @NonNull
    public final ImageView ivBannerAd;

    @NonNull
    public final ShapeableImageView ivDevPhoto;

    @NonNull
    public final ShapeableImageView ivThumbnail;

    @NonNull
    public final LinearLayout layoutDeveloperTab;

    @NonNull
    public final LinearLayout layoutDownloader;

    @NonNull
    public final LinearLayout layoutPlayerTab;

    @NonNull
    public final LinearLayout layoutStreams;

    @NonNull
    public final PlayerControlView playerControlView;

    @NonNull
    public final PlayerView playerViewMain;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final RecyclerView rvPlaylist;

    @NonNull
    public final RecyclerView rvSearchResults;

    @NonNull
    public final TabLayout tabLayout;

    @NonNull
    public final TextView tvAnnouncement;

    @NonNull
    public final TextView tvPlatformHint;

    @NonNull
    public final TextView tvSectionHeader;

    @NonNull
    public final TextView tvVideoMeta;

    @NonNull
    public final TextView tvVideoTitle;

    @NonNull
    public final TextInputLayout urlInputLayout;

    /**
     * Private so that bind is the only way to create an instance, which means every argument has
     * already passed its null check. The parameters follow the same alphabetical order as the
     * lookups in bind.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView,
                                @NonNull MaterialButton btnClearPlaylist,
                                @NonNull ImageButton btnCloseCard, @NonNull MaterialButton btnFetch,
                                @NonNull Button btnPaste, @NonNull MaterialCardView cardBannerAd,
                                @NonNull MaterialCardView cardVideoInfo, @NonNull EditText etUrl,
                                @NonNull ImageView ivBannerAd, @NonNull ShapeableImageView ivDevPhoto,
                                @NonNull ShapeableImageView ivThumbnail,
                                @NonNull LinearLayout layoutDeveloperTab,
                                @NonNull LinearLayout layoutDownloader,
                                @NonNull LinearLayout layoutPlayerTab,
                                @NonNull LinearLayout layoutStreams,
                                @NonNull PlayerControlView playerControlView,
                                @NonNull PlayerView playerViewMain, @NonNull ProgressBar progressBar,
                                @NonNull RecyclerView rvPlaylist,
                                @NonNull RecyclerView rvSearchResults, @NonNull TabLayout tabLayout,
                                @NonNull TextView tvAnnouncement, @NonNull TextView tvPlatformHint,
                                @NonNull TextView tvSectionHeader, @NonNull TextView tvVideoMeta,
                                @NonNull TextView tvVideoTitle,
                                @NonNull TextInputLayout urlInputLayout) {
        this.rootView = rootView;
        this.btnClearPlaylist = btnClearPlaylist;
        this.btnCloseCard = btnCloseCard;
        this.btnFetch = btnFetch;
        this.btnPaste = btnPaste;
        this.cardBannerAd = cardBannerAd;
        this.cardVideoInfo = cardVideoInfo;
        this.etUrl = etUrl;
        this.ivBannerAd = ivBannerAd;
        this.ivDevPhoto = ivDevPhoto;
        this.ivThumbnail = ivThumbnail;
        this.layoutDeveloperTab = layoutDeveloperTab;
        this.layoutDownloader = layoutDownloader;
        this.layoutPlayerTab = layoutPlayerTab;
        this.layoutStreams = layoutStreams;
        this.playerControlView = playerControlView;
        this.playerViewMain = playerViewMain;
        this.progressBar = progressBar;
        this.rvPlaylist = rvPlaylist;
        this.rvSearchResults = rvSearchResults;
        this.tabLayout = tabLayout;
        this.tvAnnouncement = tvAnnouncement;
        this.tvPlatformHint = tvPlatformHint;
        this.tvSectionHeader = tvSectionHeader;
        this.tvVideoMeta = tvVideoMeta;
        this.tvVideoTitle = tvVideoTitle;
        this.urlInputLayout = urlInputLayout;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Narrows the ViewBinding return type, so callers get the LinearLayout without casting.
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout parameters have nothing to resolve against, and the
        // caller must add getRoot to a container itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always passes false so that inflate returns the layout's own top view rather than the
        // parent; a given parent is still used to build the root's layout parameters.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Attaching here rather than inside inflate keeps root pointing at the layout's top view,
        // which bind needs. A true attachToParent requires a non-null parent, because addView is
        // called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after the optional addView, so a missing view throws while the root is already
        // attached to parent.
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Each lookup breaks out with the ID of the first missing view.
        int id;
        // The labeled block gives every failed lookup one shared error path; control only leaves
        // it early through break, because a complete set of views returns from inside.
        missingId: {
            // id is assigned before each lookup so that, after a break, it still holds the ID of
            // the view that was not found. Example: if etUrl and urlInputLayout are both absent,
            // the break at the etUrl check leaves id equal to R.id.etUrl, and only that view is
            // reported.
            id = R.id.btnClearPlaylist;
            // findChildViewById searches beneath rootView and returns null when no view has this
            // ID. Its generic result is assigned to the declared type, so a view of another class
            // with this ID fails with ClassCastException rather than a null.
            MaterialButton btnClearPlaylist = ViewBindings.findChildViewById(rootView, id);
            if (btnClearPlaylist == null) {
                break missingId;
            }

            id = R.id.btnCloseCard;
            ImageButton btnCloseCard = ViewBindings.findChildViewById(rootView, id);
            if (btnCloseCard == null) {
                break missingId;
            }

            id = R.id.btnFetch;
            MaterialButton btnFetch = ViewBindings.findChildViewById(rootView, id);
            if (btnFetch == null) {
                break missingId;
            }

            id = R.id.btnPaste;
            Button btnPaste = ViewBindings.findChildViewById(rootView, id);
            if (btnPaste == null) {
                break missingId;
            }

            id = R.id.cardBannerAd;
            MaterialCardView cardBannerAd = ViewBindings.findChildViewById(rootView, id);
            if (cardBannerAd == null) {
                break missingId;
            }

            id = R.id.cardVideoInfo;
            MaterialCardView cardVideoInfo = ViewBindings.findChildViewById(rootView, id);
            if (cardVideoInfo == null) {
                break missingId;
            }

            id = R.id.etUrl;
            EditText etUrl = ViewBindings.findChildViewById(rootView, id);
            if (etUrl == null) {
                break missingId;
            }

            id = R.id.ivBannerAd;
            ImageView ivBannerAd = ViewBindings.findChildViewById(rootView, id);
            if (ivBannerAd == null) {
                break missingId;
            }

            id = R.id.ivDevPhoto;
            ShapeableImageView ivDevPhoto = ViewBindings.findChildViewById(rootView, id);
            if (ivDevPhoto == null) {
                break missingId;
            }

            id = R.id.ivThumbnail;
            ShapeableImageView ivThumbnail = ViewBindings.findChildViewById(rootView, id);
            if (ivThumbnail == null) {
                break missingId;
            }

            id = R.id.layoutDeveloperTab;
            LinearLayout layoutDeveloperTab = ViewBindings.findChildViewById(rootView, id);
            if (layoutDeveloperTab == null) {
                break missingId;
            }

            id = R.id.layoutDownloader;
            LinearLayout layoutDownloader = ViewBindings.findChildViewById(rootView, id);
            if (layoutDownloader == null) {
                break missingId;
            }

            id = R.id.layoutPlayerTab;
            LinearLayout layoutPlayerTab = ViewBindings.findChildViewById(rootView, id);
            if (layoutPlayerTab == null) {
                break missingId;
            }

            id = R.id.layoutStreams;
            LinearLayout layoutStreams = ViewBindings.findChildViewById(rootView, id);
            if (layoutStreams == null) {
                break missingId;
            }

            id = R.id.playerControlView;
            PlayerControlView playerControlView = ViewBindings.findChildViewById(rootView, id);
            if (playerControlView == null) {
                break missingId;
            }

            id = R.id.playerViewMain;
            PlayerView playerViewMain = ViewBindings.findChildViewById(rootView, id);
            if (playerViewMain == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.rvPlaylist;
            RecyclerView rvPlaylist = ViewBindings.findChildViewById(rootView, id);
            if (rvPlaylist == null) {
                break missingId;
            }

            id = R.id.rvSearchResults;
            RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
            if (rvSearchResults == null) {
                break missingId;
            }

            id = R.id.tabLayout;
            TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
            if (tabLayout == null) {
                break missingId;
            }

            id = R.id.tvAnnouncement;
            TextView tvAnnouncement = ViewBindings.findChildViewById(rootView, id);
            if (tvAnnouncement == null) {
                break missingId;
            }

            id = R.id.tvPlatformHint;
            TextView tvPlatformHint = ViewBindings.findChildViewById(rootView, id);
            if (tvPlatformHint == null) {
                break missingId;
            }

            id = R.id.tvSectionHeader;
            TextView tvSectionHeader = ViewBindings.findChildViewById(rootView, id);
            if (tvSectionHeader == null) {
                break missingId;
            }

            id = R.id.tvVideoMeta;
            TextView tvVideoMeta = ViewBindings.findChildViewById(rootView, id);
            if (tvVideoMeta == null) {
                break missingId;
            }

            id = R.id.tvVideoTitle;
            TextView tvVideoTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvVideoTitle == null) {
                break missingId;
            }

            id = R.id.urlInputLayout;
            TextInputLayout urlInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (urlInputLayout == null) {
                break missingId;
            }

            // The root is cast only after all lookups succeed, so a layout whose top view is not a
            // LinearLayout passes every check and then fails here with ClassCastException.
            return new ActivityMainBinding((LinearLayout) rootView, btnClearPlaylist, btnCloseCard,
                    btnFetch, btnPaste, cardBannerAd, cardVideoInfo, etUrl, ivBannerAd, ivDevPhoto,
                    ivThumbnail, layoutDeveloperTab, layoutDownloader, layoutPlayerTab, layoutStreams,
                    playerControlView, playerViewMain, progressBar, rvPlaylist, rvSearchResults,
                    tabLayout, tvAnnouncement, tvPlatformHint, tvSectionHeader, tvVideoMeta,
                    tvVideoTitle, urlInputLayout);
        }
        // Turns the numeric ID into a readable name for the message, such as
        // com.belnetro.youtsana:id/etUrl instead of the raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        // Failure is reported as a NullPointerException carrying the resolved name, so bind never
        // returns a binding with a null field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
