/*
 * Binds the views of the fragment_qr_launch layout to typed fields so callers can use them without
 * repeated lookups. Callers either use inflate, which inflates the layout and hands its root to
 * bind, or call bind directly on a view that is already inflated. bind looks up seven child views
 * by id in a fixed order and builds the binding only if it finds all of them; otherwise it throws,
 * naming the first missing id. getRoot returns the layout root, to be used as the fragment's view.
 */
package com.prirorel.ocl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prirorel.ocl.R;

public final class FragmentQrLaunchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnFinish;

  @NonNull
  public final Button btnGenerate;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final ImageView imgOcl;

  @NonNull
  public final ImageView oclReceipt;

  @NonNull
  public final ProgressBar progressCircular;

  @NonNull
  public final TextView tvMessage;

  /**
   * Private, so instances come only from bind, which passes non-null views for every field.
   */
  private FragmentQrLaunchBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnFinish,
      @NonNull Button btnGenerate, @NonNull Button btnScan, @NonNull ImageView imgOcl,
      @NonNull ImageView oclReceipt, @NonNull ProgressBar progressCircular,
      @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.btnFinish = btnFinish;
    this.btnGenerate = btnGenerate;
    this.btnScan = btnScan;
    this.imgOcl = imgOcl;
    this.oclReceipt = oclReceipt;
    this.progressCircular = progressCircular;
    this.tvMessage = tvMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQrLaunchBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left detached and its layout parameters are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQrLaunchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attaching is done by hand below, so bind
    // receives the layout's own root rather than the parent; when attachToParent is true, parent
    // must be non-null or the addView call throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_qr_launch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQrLaunchBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception below can name the first missing view.
    int id;
    // A failed lookup breaks out of this labeled block, skipping the constructor and reaching the
    // exception with id still set to the view that was not found; for example, if btn_scan is
    // absent, id equals R.id.btn_scan and the two buttons already found are dropped.
    missingId: {
      id = R.id.btn_finish;
      Button btnFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnFinish == null) {
        break missingId;
      }

      id = R.id.btn_generate;
      Button btnGenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerate == null) {
        break missingId;
      }

      id = R.id.btn_scan;
      Button btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.img_ocl;
      ImageView imgOcl = ViewBindings.findChildViewById(rootView, id);
      if (imgOcl == null) {
        break missingId;
      }

      id = R.id.ocl_receipt;
      ImageView oclReceipt = ViewBindings.findChildViewById(rootView, id);
      if (oclReceipt == null) {
        break missingId;
      }

      id = R.id.progress_circular;
      ProgressBar progressCircular = ViewBindings.findChildViewById(rootView, id);
      if (progressCircular == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      // The cast requires the root view itself to be a ConstraintLayout; a root of any other type
      // throws ClassCastException here.
      return new FragmentQrLaunchBinding((ConstraintLayout) rootView, btnFinish, btnGenerate,
          btnScan, imgOcl, oclReceipt, progressCircular, tvMessage);
    }
    // getResourceName turns the numeric id into its full resource name, so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
