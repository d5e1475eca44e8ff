/*
 * Binds the hive_repayment_rectangle_2_item layout, giving typed access to its three TextViews (a
 * button, a refund time and a title) under a ConstraintLayout root. The inflate overloads create
 * the view and pass it to bind, and bind can also take a view that was inflated separately. bind
 * finds the three children by id in turn and throws NullPointerException naming the first missing
 * one. A built instance therefore always holds all three, each stored once in final fields.
 */
package com.galvivo.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvivo.ui.R;

public final class HiveRepaymentRectangle2ItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView hiveRepaymentRectangle2ItemButton;

  @NonNull
  public final TextView hiveRepaymentRectangle2ItemRefundTime;

  @NonNull
  public final TextView hiveRepaymentRectangle2ItemTitle;

  /**
   * Reached only from bind, after every text view has been found non-null.
   */
  private HiveRepaymentRectangle2ItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView hiveRepaymentRectangle2ItemButton,
      @NonNull TextView hiveRepaymentRectangle2ItemRefundTime,
      @NonNull TextView hiveRepaymentRectangle2ItemTitle) {
    this.rootView = rootView;
    this.hiveRepaymentRectangle2ItemButton = hiveRepaymentRectangle2ItemButton;
    this.hiveRepaymentRectangle2ItemRefundTime = hiveRepaymentRectangle2ItemRefundTime;
    this.hiveRepaymentRectangle2ItemTitle = hiveRepaymentRectangle2ItemTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HiveRepaymentRectangle2ItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HiveRepaymentRectangle2ItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; the manual addView below requires a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.hive_repayment_rectangle_2_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HiveRepaymentRectangle2ItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The order is button, refund time, title. With both the refund time and the title missing,
    // the error reports the refund time id.
    missingId: {
      id = R.id.hive_repayment_rectangle_2_item_button;
      TextView hiveRepaymentRectangle2ItemButton = ViewBindings.findChildViewById(rootView, id);
      if (hiveRepaymentRectangle2ItemButton == null) {
        break missingId;
      }

      id = R.id.hive_repayment_rectangle_2_item_refund_time;
      TextView hiveRepaymentRectangle2ItemRefundTime = ViewBindings.findChildViewById(rootView, id);
      if (hiveRepaymentRectangle2ItemRefundTime == null) {
        break missingId;
      }

      id = R.id.hive_repayment_rectangle_2_item_title;
      TextView hiveRepaymentRectangle2ItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (hiveRepaymentRectangle2ItemTitle == null) {
        break missingId;
      }

      // The cast of the root happens last and throws ClassCastException if the layout's root is
      // not a ConstraintLayout.
      return new HiveRepaymentRectangle2ItemBinding((ConstraintLayout) rootView,
          hiveRepaymentRectangle2ItemButton, hiveRepaymentRectangle2ItemRefundTime,
          hiveRepaymentRectangle2ItemTitle);
    }
    // id keeps the id of the lookup that just failed, so the exception names that view's resource
    // entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
