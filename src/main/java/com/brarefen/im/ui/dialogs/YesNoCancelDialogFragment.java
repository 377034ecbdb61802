/*
 * Shows a frameless prompt with a title, a text body or a custom view, and three buttons, and
 * reports the user's choice to an OnDialogActionListener. Callers use show or getInstance, which
 * hand title, text and listener to the private constructor; the button labels come from string
 * resources. onCreate closes the fragment at once if it has no listener, onStart makes an outside
 * tap or back press count as cancel, and onCreateView builds the layout through DialogsHelper.
 * onStop dismisses the fragment, so it does not come back after the host stops.
 */
package com.brarefen.im.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;

public class YesNoCancelDialogFragment extends DialogFragment 
{
  public interface OnDialogActionListener
  {
    void onYes();
    void onNo();
    void onCancel();   
  }  
    
  // Interface  
  
  public static void show(FragmentActivity parent, String title, String text, OnDialogActionListener listener)
  {
    // Adds the fragment through the activity's support fragment manager, without a tag.
    new YesNoCancelDialogFragment(title, text, listener).
    show(parent.getSupportFragmentManager(), null); 
  }
  
  public static YesNoCancelDialogFragment getInstance(String title, String text, OnDialogActionListener listener)
  {
    return new YesNoCancelDialogFragment(title, text, listener);
  }

  // Implementation
  
  private String mTitle;
  private String mText;
  /**
   * When non-null, this view replaces the inflated text layout as the dialog body, and mText is
   * then not shown.
   */
  private View mCustomContent;
  private String mYesLabel;
  private String mNoLabel;
  private String mCancelLabel;
  private OnDialogActionListener mDialogActionListener;
  
  /**
   * The framework uses this constructor to re-create the fragment, which leaves title, text and
   * listener null, so such an instance closes itself in onCreate.
   */
  public YesNoCancelDialogFragment()
  {
    this(null, null, null);
  }
  
  private YesNoCancelDialogFragment(String title, String text, OnDialogActionListener listener)
  {
    mTitle = title;
    mText = text;
    mYesLabel = FastResources.getString(R.string.ft_yes);
    mNoLabel = FastResources.getString(R.string.ft_no);
    mCancelLabel = FastResources.getString(R.string.ft_cancel);    
    mDialogActionListener = listener;
    
    otherInit();
  }
  
  private void otherInit()
  {
    // Retained so the fields set by the private constructor, the listener included, survive
    // activity recreation; the no-argument constructor used for restoring cannot rebuild them.
    setRetainInstance(true);
  }  

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // With no frame, the view returned by onCreateView draws the whole dialog, styled by
    // ft_DialogStyle.
    setStyle(STYLE_NO_FRAME, R.style.ft_DialogStyle);
    
    // Without a listener every button press would hit a null reference, so the fragment closes at
    // once; the state-loss form lets this happen even after state is saved.
    if (mDialogActionListener == null)
    {
      dismissAllowingStateLoss();
    }
  }
  
  @Override
  public void onStart() 
  {
    super.onStart();
    
    getDialog().setCanceledOnTouchOutside(true);
    // A back press or an outside tap cancels the dialog and reports onCancel. The buttons call
    // dismiss, which does not fire this listener, so those presses do not report twice.
    getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() 
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        mDialogActionListener.onCancel();
      }
    });
    
    Window win = getDialog().getWindow();
    // Sets the input-method flag on the window and sizes the window to its content.
    win.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    win.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                  WindowManager.LayoutParams.WRAP_CONTENT);   
  }  

  @Override
  public void onStop() 
  {
    super.onStop();
    
    // Closing on stop keeps the dialog from outliving a stopped host; the state-loss form is
    // needed because state may already be saved by now.
    dismissAllowingStateLoss();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    Context ctx = getActivity();
    
    View contentView;    
    if (mCustomContent == null)
    {
      contentView = View.inflate(ctx, R.layout.ft_dialog_text_layout, null);
      
      TextView valueLabel = (TextView)contentView.findViewById(R.id.ft_value_label);
      valueLabel.setText(mText);
    }
    else 
    {
      contentView = mCustomContent;
    }
    
    View.OnClickListener yesListener = new View.OnClickListener() 
    {
      @Override
      public void onClick(View v)
      {
        // Each button dismisses first and then reports its choice to the listener.
        YesNoCancelDialogFragment.this.dismiss();
        mDialogActionListener.onYes();
      }
    };    
    
    View.OnClickListener noListener = new View.OnClickListener() 
    {
      @Override
      public void onClick(View v)
      {
        YesNoCancelDialogFragment.this.dismiss();
        mDialogActionListener.onNo();
      }
    };
    
    View.OnClickListener cancelListener = new View.OnClickListener() 
    {
      @Override
      public void onClick(View v)
      {
        YesNoCancelDialogFragment.this.dismiss();
        mDialogActionListener.onCancel();
      }
    };

    // The no label and listener are passed before the yes pair; the helper decides where each pair
    // is placed.
    return DialogsHelper.
           createScrollDialogLayout(ctx, mTitle, contentView, mNoLabel, 
                                    mYesLabel, mCancelLabel,
                                    noListener, yesListener, cancelListener);
  }  
}
