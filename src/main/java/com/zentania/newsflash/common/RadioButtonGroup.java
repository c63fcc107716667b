/*
 * Gives radio buttons scattered through a nested layout single-choice behaviour. It walks the view
 * tree depth first, keeps the buttons in that order, and installs a listener on each one that
 * unchecks all the others when it becomes checked. Indexes used by setChecked and getCheckedIndex
 * follow that collection order, and an optional outside listener hears only about checks.
 */
package com.zentania.newsflash.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class RadioButtonGroup {
    /**
     * Filled by collectRadioButton in depth-first layout order; calling it again appends more
     * buttons.
     */
    private List<RadioButton> radioButtons = new ArrayList<>();

    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public static RadioButtonGroup groupAllChildRadioButtons(ViewGroup view) {
        RadioButtonGroup group = new RadioButtonGroup();
        group.collectRadioButton(view);
        return group;
    }

    public void collectRadioButton(ViewGroup parent) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            // Empty view groups fall through to the RadioButton test and are otherwise skipped.
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                collectRadioButton((ViewGroup) child);
            } else if (child instanceof RadioButton) {
                final RadioButton rb = (RadioButton)child;
                radioButtons.add(rb);
                // This replaces any listener already set on the button.
                rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Unchecks caused by processRadioButtonClick re-enter here with false and
                        // are ignored, so the outside listener is not told about them.
                        if (isChecked) {
                            processRadioButtonClick(buttonView);
                            if (checkedChangeListener != null) {
                                checkedChangeListener.onCheckedChanged(buttonView, isChecked);
                            }
                        }
                    }
                });
            }
        }
    }

    private void processRadioButtonClick(CompoundButton clickedView) {
        for (RadioButton radioButton : radioButtons) {
            if (radioButton != clickedView) {
                radioButton.setChecked(false);
            }
        }
    }

    public void setChecked(int index, boolean isChecked) {
        // Clearing first means setChecked(2, true) leaves only button 2 checked, and setChecked(2,
        // false) leaves none checked; an index outside the list throws.
        clearCheck();
        RadioButton radioButton = radioButtons.get(index);
        radioButton.setChecked(isChecked);
    }

    public int getCheckedIndex() {

        for (int i = 0, n = radioButtons.size(); i < n; i++) {
            RadioButton radioButton = radioButtons.get(i);
            if (radioButton.isChecked()) {
                return i;
            }
        }

        // Returned when no button is checked, including when none were collected.
        return -1;
    }

    public RadioButton getChecked() {

        int checkedIndex = getCheckedIndex();
        if (checkedIndex >= 0) {
            return radioButtons.get(checkedIndex);
        }

        return null;
    }

    public Object getCheckedTag() {
        RadioButton checked = getChecked();
        return checked != null ? checked.getTag() : null;
    }

    public void clearCheck() {
        for (RadioButton radioButton : radioButtons) {
            radioButton.setChecked(false);
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    public int getChildCount() {
        return radioButtons.size();
    }

    public RadioButton getChildAt(int index) {
        return radioButtons.get(index);
    }
}
