/*
 * A search bar inflated from search_layout with a back button, an input field and a delete button,
 * all wired to this class as listeners. Typing shows the delete button and forwards every text
 * change to the SearchListener; the delete button empties the field and hides itself. Back
 * notifies the listener, drops the keyboard and plays the hide animation. animateVisibility shows
 * or hides the bar with a circular reveal on Lollipop and later, or a horizontal slide before it,
 * and shows the keyboard when a show ends.
 */
package com.evrarel.next.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.next.R;
import com.evrarel.next.utils.ScreenUtils;

public class SearchView extends LinearLayout implements TextWatcher, View.OnClickListener,
        View.OnFocusChangeListener, TextView.OnEditorActionListener{
    /**
     * inflate with this as root attaches the layout and returns this view, so hiding contentView
     * hides the whole bar.
     */
    private View contentView;
    private EditText searchInput;
    private ImageView deleteButton;
    private ImageView backButton;
    private Context context;

    private SearchListener searchListener;

    public SearchView(Context context,AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.search_layout,this);
        initViews();
    }
    private void initViews() {
        searchInput = findViewById(R.id.search_et_input);
        deleteButton = findViewById(R.id.search_iv_delete);
        backButton = findViewById(R.id.search_btn_back);
        LollipopDrawablesCompat.setBackground(backButton, R.drawable.ripple_background_white,null);

        deleteButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        searchInput.setOnClickListener(this);
        searchInput.addTextChangedListener(this);
        searchInput.setOnEditorActionListener(this);
        searchInput.setOnFocusChangeListener(this);
    }
    public void hide() {
        contentView.setVisibility(GONE);
        hideKeyboard(this);
    }

    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void animateVisibility(ImageView view, final boolean setInvisibleWhenHidden, final boolean hide) {
        // Without animation the bar flips between INVISIBLE and VISIBLE at once.
        if (!setInvisibleWhenHidden) {
            setVisibility(hide ? INVISIBLE : VISIBLE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The circle grows from 0 to the bar's height on show and shrinks from it to 0 on
                // hide.
                int radius = this.getHeight();
                Animator anim;
                if (!hide) {
                    // Show starts one and a half button widths right of the button's x, using
                    // integer division (width 48 gives 72), at the button's vertical centre.
                    anim = ViewAnimationUtils.createCircularReveal(this,
                            (int) (view.getX() + view.getWidth() / 2 * 3), (int) (view.getY() + view.getHeight() / 2), 0, radius);
                } else {
                    // Hide centres on a point two button widths in from the screen's right edge,
                    // at twice the button's y.
                    anim = ViewAnimationUtils.createCircularReveal(this,
                            ScreenUtils.getScreenWidth(context)-view.getWidth() * 2, (int) view.getY() * 2, radius, 0);
                }

                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (hide) {
                            setVisibility(INVISIBLE);
                        } else {
                            showKeyboard(searchInput);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Visible for the whole animation; the end listener decides whether it
                        // stays so.
                        setVisibility(VISIBLE);
                    }
                });
                anim.setDuration(200L).start();
            } else {
                // Before Lollipop the bar slides: a show starts one full width to the right and
                // moves to 0, a hide moves from where it is to one width right.
                float offset = getWidth();
                if (!hide) {
                    setTranslationX(offset);
                }
                ViewCompat.animate(this)
                        .translationX(hide ? offset : 0)
                        .setListener(new ViewPropertyAnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(View view) {
                                if (hide) {
                                    setVisibility(INVISIBLE);
                                } else {
                                    showKeyboard(searchInput);
                                }
                            }

                            @Override
                            public void onAnimationStart(View view) {
                                setVisibility(VISIBLE);
                            }
                        })
                        .setDuration(200L)
                        .start();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
    public void showKeyboard(View v) {
        // On API 10 and lower focus is cleared first, so requestFocus starts from an unfocused
        // view.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (v.hasFocus()) {
                v.clearFocus();
            }
        }
        v.requestFocus();
        ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.search_btn_back:
                if(searchListener != null){
                    searchListener.onBack();
                }
                // hide() sets GONE and drops the keyboard before the animation; the animation's
                // start listener then makes the bar VISIBLE again, and its end leaves it
                // INVISIBLE.
                hide();
                // The clicked back button is the anchor that places the circle's centre.
                animateVisibility((ImageView) v,true,true);
                break;
            case R.id.search_iv_delete:
                // Emptying the text runs onTextChanged with an empty query, so the listener learns
                // the field was cleared.
                searchInput.setText("");
                deleteButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true marks every editor action as handled, so the keyboard's own default
        // action does not run.
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the input has this listener, so gaining focus there brings the keyboard up.
        if(hasFocus){
            showKeyboard(searchInput);
        }
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // New text can be cleared again, after the delete button hid itself.
        if (s.length() > 0) {
            deleteButton.setVisibility(View.VISIBLE);
        }
        if(searchListener != null){
            // Called for every change, including an emptied field, so the listener also receives
            // blank queries.
            searchListener.onQueryChanged(this,s);
        }
    }
    public void setOnSearchListener(SearchListener listener) {
        searchListener = listener;
    }
    public interface SearchListener{
        void onBack();
        void onQueryChanged(SearchView view, CharSequence query);
    }
}
