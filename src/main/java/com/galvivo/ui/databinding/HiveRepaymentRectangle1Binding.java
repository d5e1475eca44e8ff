/*
 * Binds the hive_repayment_rectangle_1 layout: a ConstraintLayout root holding a content TextView
 * and a title TextView. Both inflate overloads end in bind, and bind can also be given a view that
 * is already inflated. bind finds each TextView by id and throws NullPointerException naming the
 * first one missing. An instance therefore exists only when both views were found.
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

public final class HiveRepaymentRectangle1Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView hiveRepaymentRectangle1Content;

  @NonNull
  public final TextView hiveRepaymentRectangle1Title;

  /**
   * Private so that the only way in is bind, which has checked both text views for null.
   */
  private HiveRepaymentRectangle1Binding(@NonNull ConstraintLayout rootView,
      @NonNull TextView hiveRepaymentRectangle1Content,
      @NonNull TextView hiveRepaymentRectangle1Title) {
    this.rootView = rootView;
    this.hiveRepaymentRectangle1Content = hiveRepaymentRectangle1Content;
    this.hiveRepaymentRectangle1Title = hiveRepaymentRectangle1Title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HiveRepaymentRectangle1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HiveRepaymentRectangle1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The flag is not given to the inflater; attaching happens below, and it needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.hive_repayment_rectangle_1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HiveRepaymentRectangle1Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Content is looked up before title. If both are missing, the message names the content id.
    missingId: {
      id = R.id.hive_repayment_rectangle_1_content;
      TextView hiveRepaymentRectangle1Content = ViewBindings.findChildViewById(rootView, id);
      if (hiveRepaymentRectangle1Content == null) {
        break missingId;
      }

      id = R.id.hive_repayment_rectangle_1_title;
      TextView hiveRepaymentRectangle1Title = ViewBindings.findChildViewById(rootView, id);
      if (hiveRepaymentRectangle1Title == null) {
        break missingId;
      }

      // The root cast runs only after both lookups succeed, and it throws ClassCastException for a
      // root of any other view type.
      return new HiveRepaymentRectangle1Binding((ConstraintLayout) rootView,
          hiveRepaymentRectangle1Content, hiveRepaymentRectangle1Title);
    }
    // id holds the value from the lookup that failed, which getResourceName turns into the
    // reported name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
