/*
 * Holds typed, non-null references to the views of the hive_authv4_membership_dialog layout, so
 * callers do not have to look them up by id. Both inflate overloads end in bind, and code that
 * already has the inflated view can call bind directly. bind looks up six child views in a fixed
 * order and throws as soon as one is missing, so a returned instance always carries every view.
 * All fields are final and set once in the private constructor. getRoot hands back the top
 * ConstraintLayout that is shown as the dialog's content.
 */
package com.galvivo.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvivo.service.R;
import com.galvivo.ui.view.HiveAnimationButton;
import com.galvivo.ui.webview.HiveWebView;

public final class HiveAuthv4MembershipDialogBinding implements ViewBinding {
  /**
   * Private, and reached only through getRoot, because callers read the child views from the
   * public fields.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final HiveAnimationButton hiveAuthv4CloseButton;

  @NonNull
  public final HiveWebView hiveAuthv4Webview;

  @NonNull
  public final ProgressBar hiveAuthv4WebviewSpinner;

  @NonNull
  public final LinearLayout leftCutoutLayout;

  @NonNull
  public final LinearLayout rightCutoutLayout;

  @NonNull
  public final LinearLayout topCutoutLayout;

  /**
   * Private so that instances come only from bind, which has already rejected a null for every
   * argument.
   */
  private HiveAuthv4MembershipDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull HiveAnimationButton hiveAuthv4CloseButton, @NonNull HiveWebView hiveAuthv4Webview,
      @NonNull ProgressBar hiveAuthv4WebviewSpinner, @NonNull LinearLayout leftCutoutLayout,
      @NonNull LinearLayout rightCutoutLayout, @NonNull LinearLayout topCutoutLayout) {
    this.rootView = rootView;
    this.hiveAuthv4CloseButton = hiveAuthv4CloseButton;
    this.hiveAuthv4Webview = hiveAuthv4Webview;
    this.hiveAuthv4WebviewSpinner = hiveAuthv4WebviewSpinner;
    this.leftCutoutLayout = leftCutoutLayout;
    this.rightCutoutLayout = rightCutoutLayout;
    this.topCutoutLayout = topCutoutLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HiveAuthv4MembershipDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HiveAuthv4MembershipDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is handed to the inflater only so it can build layout params for the root. The attach
    // flag is false here and attaching is done by hand below, so with attachToParent true a null
    // parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.hive_authv4_membership_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both the attached and the detached paths run through bind, so either way the same six views
    // are checked.
    return bind(root);
  }

  @NonNull
  public static HiveAuthv4MembershipDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The order is close button, web view, spinner, then the left, right and top cutout layouts.
    // If several views are missing, the error names only the first one in this order.
    missingId: {
      id = R.id.hive_authv4_close_button;
      HiveAnimationButton hiveAuthv4CloseButton = ViewBindings.findChildViewById(rootView, id);
      if (hiveAuthv4CloseButton == null) {
        break missingId;
      }

      id = R.id.hive_authv4_webview;
      HiveWebView hiveAuthv4Webview = ViewBindings.findChildViewById(rootView, id);
      if (hiveAuthv4Webview == null) {
        break missingId;
      }

      id = R.id.hive_authv4_webview_spinner;
      ProgressBar hiveAuthv4WebviewSpinner = ViewBindings.findChildViewById(rootView, id);
      if (hiveAuthv4WebviewSpinner == null) {
        break missingId;
      }

      id = R.id.leftCutoutLayout;
      LinearLayout leftCutoutLayout = ViewBindings.findChildViewById(rootView, id);
      if (leftCutoutLayout == null) {
        break missingId;
      }

      id = R.id.rightCutoutLayout;
      LinearLayout rightCutoutLayout = ViewBindings.findChildViewById(rootView, id);
      if (rightCutoutLayout == null) {
        break missingId;
      }

      id = R.id.topCutoutLayout;
      LinearLayout topCutoutLayout = ViewBindings.findChildViewById(rootView, id);
      if (topCutoutLayout == null) {
        break missingId;
      }

      // The cast runs only after all six lookups succeed. A root that is not a ConstraintLayout
      // fails here with ClassCastException, not with the missing-view message.
      return new HiveAuthv4MembershipDialogBinding((ConstraintLayout) rootView,
          hiveAuthv4CloseButton, hiveAuthv4Webview, hiveAuthv4WebviewSpinner, leftCutoutLayout,
          rightCutoutLayout, topCutoutLayout);
    }
    // id still holds the value set just before the failed lookup. For example, a missing spinner
    // produces a message with the hive_authv4_webview_spinner resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
