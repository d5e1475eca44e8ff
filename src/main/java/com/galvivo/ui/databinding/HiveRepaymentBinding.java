/*
 * Binds the hive_repayment layout, whose only bound view is its own root. bind casts the given
 * view to ConstraintLayout and stores that one object both as the root and as hiveRepayment. With
 * no child lookups, bind cannot fail on a missing id.
 */
package com.galvivo.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.galvivo.ui.R;

public final class HiveRepaymentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout hiveRepayment;

  private HiveRepaymentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout hiveRepayment) {
    this.rootView = rootView;
    this.hiveRepayment = hiveRepayment;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HiveRepaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HiveRepaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.hive_repayment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HiveRepaymentBinding bind(@NonNull View rootView) {
    // A cast of null succeeds in Java, so without this check a null root would be stored silently
    // instead of failing here.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root of the given view is not a ConstraintLayout.
    // hiveRepayment is the same object that getRoot returns.
    ConstraintLayout hiveRepayment = (ConstraintLayout) rootView;

    return new HiveRepaymentBinding((ConstraintLayout) rootView, hiveRepayment);
  }
}
