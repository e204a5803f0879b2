package com.solvivio.finbox001;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Shows a calendar date picker in the Activity.
 * The constructor loads a reference to the wrapper, sets the wrapper OnClick to
 * this and gets a reference to the TextView.
 * When the wrapper is clicked, onClick opens a DatePickerDialog and sets its callback
 * to this. When that calendar is finished, it calls onDateSet.
 * onDateSet sets the date for the TextView.
 */
public class CalendarDatePicker
  implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

  View _wrapper;
  TextView _text;
  private int _year;
  private int _month;
  private int _day;
  private Context _context;

  /**
   * constructior requires the wrapper View and the date TextView in the layout.
   * It wire ups the click call back and gets the date element,
   * @param wrapperID pointer to the parent layout of the date TextView
   * @param textViewID pointer to the date TextView
   */
  public  CalendarDatePicker(Context context, int wrapperID, int textViewID){
    // The context must be an Activity whose current layout contains both ids. Otherwise the cast
    // or setOnClickListener fails.
    Activity act = (Activity)context;
    _wrapper = act.findViewById(wrapperID);
    _wrapper.setOnClickListener(this);
    _text = act.findViewById(textViewID);
    _context = context;
  }

  /**
   * date setter call-back.  Stores the date and updates the display.
   */
  public void onDateSet(DatePicker view, int year,
      int monthOfYear, int dayOfMonth) {
    _year = year;
    _month = monthOfYear;
    _day = dayOfMonth;
    updateDisplay();
  }

  /**
   * Instantiates a DatePickerDialog when the wrapper is clicked.
   * The default year, month and day are in the current time zone.
   */
  public void onClick(View v) {
    // The dialog always opens on today's date. The stored year, month and day only feed the
    // display and are never used to preset the dialog.
    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    DatePickerDialog dp = new DatePickerDialog (_context, this,
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH));
    dp.show();
  }

  /** formats the selected date to MM/DD/YYYY format */
  private void updateDisplay() {
    // Writes MM/dd/yyyy followed by a space. For example, monthOfYear 0 and day 7 give "01/07/"
    // and then the year.
    _text.setText(new StringBuilder()
      // Month is 0 based so add 1
      .append(String.format("%02d",(_month + 1))).append("/")
      .append(String.format("%02d",_day)).append("/")
      .append(_year).append(" "));
  }
}
