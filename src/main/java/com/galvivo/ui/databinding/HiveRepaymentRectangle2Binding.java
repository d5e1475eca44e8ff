/*
 * Binds the hive_repayment_rectangle_2 layout: a ConstraintLayout root with a nested
 * ConstraintLayout, four TextViews and a RecyclerView. Both inflate overloads route through bind,
 * which can also wrap a view inflated elsewhere. bind resolves the six children by id in a fixed
 * order and throws NullPointerException with the name of the first one absent. Every field is
 * final and non-null once constructed. bind only finds the RecyclerView and sets nothing on it.
 */
package com.galvivo.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvivo.ui.R;

public final class HiveRepaymentRectangle2Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Looked up independently by id, like the other children. Nothing here relies on which of the
   * other views sit inside it.
   */
  @NonNull
  public final ConstraintLayout hiveRepaymentButtonLayout;

  @NonNull
  public final TextView hiveRepaymentRectangle2CsCode;

  /**
   * Typed as a TextView, so callers treat it as text with a click target rather than as a Button.
   */
  @NonNull
  public final TextView hiveRepaymentRectangle2InquireButton;

  /**
   * Returned exactly as found in the layout. bind sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView hiveRepaymentRectangle2RecyclerView;

  @NonNull
  public final TextView hiveRepaymentRectangle2StartGameButton;

  @NonNull
  public final TextView hiveRepaymentRectangle2Title;

  /**
   * Private; bind passes in only views it has already found.
   */
  private HiveRepaymentRectangle2Binding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout hiveRepaymentButtonLayout,
      @NonNull TextView hiveRepaymentRectangle2CsCode,
      @NonNull TextView hiveRepaymentRectangle2InquireButton,
      @NonNull RecyclerView hiveRepaymentRectangle2RecyclerView,
      @NonNull TextView hiveRepaymentRectangle2StartGameButton,
      @NonNull TextView hiveRepaymentRectangle2Title) {
    this.rootView = rootView;
    this.hiveRepaymentButtonLayout = hiveRepaymentButtonLayout;
    this.hiveRepaymentRectangle2CsCode = hiveRepaymentRectangle2CsCode;
    this.hiveRepaymentRectangle2InquireButton = hiveRepaymentRectangle2InquireButton;
    this.hiveRepaymentRectangle2RecyclerView = hiveRepaymentRectangle2RecyclerView;
    this.hiveRepaymentRectangle2StartGameButton = hiveRepaymentRectangle2StartGameButton;
    this.hiveRepaymentRectangle2Title = hiveRepaymentRectangle2Title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HiveRepaymentRectangle2Binding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation with no parent, so the root gets no container-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HiveRepaymentRectangle2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is done manually below and fails with
    // NullPointerException if attachToParent is true but parent is null.
    View root = inflater.inflate(R.layout.hive_repayment_rectangle_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HiveRepaymentRectangle2Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Checked in this order: button layout, CS code, inquire button, recycler view, start game
    // button, title. For example, if both the recycler view and the title are absent, only the
    // recycler view's id appears in the message.
    missingId: {
      id = R.id.hive_repayment_button_layout;
      ConstraintLayout hiveRepaymentButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (hiveRepaymentButtonLayout == null) {
        break missingId;
      }

      id = R.id.hive_repayment_rectangle_2_cs_code;
      TextView hiveRepaymentRectangle2CsCode = ViewBindings.findChildViewById(rootView, id);
      if (hiveRepaymentRectangle2CsCode == null) {
        break missingId;
      }

      id = R.id.hive_repayment_rectangle_2_inquire_button;
      TextView hiveRepaymentRectangle2InquireButton = ViewBindings.findChildViewById(rootView, id);
      if (hiveRepaymentRectangle2InquireButton == null) {
        break missingId;
      }

      id = R.id.hive_repayment_rectangle_2_recycler_view;
      RecyclerView hiveRepaymentRectangle2RecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (hiveRepaymentRectangle2RecyclerView == null) {
        break missingId;
      }

      id = R.id.hive_repayment_rectangle_2_start_game_button;
      TextView hiveRepaymentRectangle2StartGameButton = ViewBindings.findChildViewById(rootView, id);
      if (hiveRepaymentRectangle2StartGameButton == null) {
        break missingId;
      }

      id = R.id.hive_repayment_rectangle_2_title;
      TextView hiveRepaymentRectangle2Title = ViewBindings.findChildViewById(rootView, id);
      if (hiveRepaymentRectangle2Title == null) {
        break missingId;
      }

      // This line is reached only after all six lookups succeed. A non-ConstraintLayout root then
      // throws ClassCastException here.
      return new HiveRepaymentRectangle2Binding((ConstraintLayout) rootView,
          hiveRepaymentButtonLayout, hiveRepaymentRectangle2CsCode,
          hiveRepaymentRectangle2InquireButton, hiveRepaymentRectangle2RecyclerView,
          hiveRepaymentRectangle2StartGameButton, hiveRepaymentRectangle2Title);
    }
    // id was last assigned right before the failed lookup, so it names exactly the view that was
    // not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
