/*
 * Runs a PIN lock screen. Keypad taps build enteredPin, and the display shows one star or
 * underscore per PIN digit. When the entry reaches the stored PIN's length it is compared. A match
 * calls checkDeviceCode on the host activity. A mismatch shows an error, clears the entry and
 * counts the failure, and the fourth failure finishes the activity. The host activity must
 * implement ActivityListener and also be a BaseActivity.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.security.SecureRandom;

import com.bririvan.zh.tov.bible.R;

import app.captions.UserPageStyles;
import app.reader2.ReaderSession;
import app.ui4.BaseActivity;
import app.util3.StringUtils;
import app.util3.Translator;

public class PinFragment extends BaseNavigationFragment implements View.OnClickListener
{
    /**
     * Set in onAttach from the host activity; it is cast to BaseActivity when a result is acted
     * on.
     */
    public ActivityListener listener;
    public TextView pinDisplay;
    /**
     * Set to "" in onCreate and never null afterwards; updateDisplay and onClick depend on that.
     */
    public String enteredPin;
    /**
     * Read from the "next-page" argument, defaulting to 0. Values 1 and 2 both lead to
     * checkDeviceCode, and any other value does nothing on a correct PIN.
     */
    public int nextPage;
    /**
     * Counts only wrong PINs and is never reset within this fragment.
     */
    public int failCount = 0;

    public final String getPin()
    {
        UserPageStyles securitySettings = ((ReaderSession)getAppStore()).readerSettings.accessSettings;
        // If no PIN is stored yet, a new one is generated and written into the access settings, so
        // later calls return that same value.
        if (!StringUtils.isNotBlank(securitySettings.subtitle))
        {
            // Four-digit PIN from 1000 to 9999
            String randomPin = String.valueOf(new SecureRandom().nextInt(9000) + 1000);
            securitySettings.subtitle = randomPin;
        }
        return securitySettings.subtitle;
    }

    public final void updateDisplay()
    {
        String display = "";
        // One slot per PIN digit, with three spaces between slots. For example, a four-digit PIN
        // with "12" entered shows "*   *   _   _".
        for (int i = 1; i <= getPin().length(); i++)
        {
            if (i > 1)
            {
                display = display + "   ";
            }
            if (i <= enteredPin.length())
            {
                display = display + "*";
            }
            else
            {
                display = display + "_";
            }
        }
        pinDisplay.setText(display);
    }

    // Android lifecycle
    // --------------------------------------------------------------------------------------------------------------------

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof Activity)
        {
            Activity activity2 = (Activity)context;
            try
            {
                // A host that does not implement ActivityListener fails here with a
                // ClassCastException carrying the activity in its message.
                listener = (ActivityListener) activity2;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity2 + " must implement mOnPinEnteredListener");
            }
        }
    }

    @Override
    public final void onClick(View v)
    {
        // Clear and backspace are ImageButtons, not Buttons, so they are matched by id before the
        // digit-button branch.
        if (v.getId() == R.id.clear)
        {
            enteredPin = "";
        } else if (v.getId() == R.id.backspace)
        {
            // Backspace on an empty entry leaves it unchanged.
            if (StringUtils.isNotBlank(enteredPin))
            {
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
            }
        }
        else if (v instanceof Button)
        {
            Button button = (Button) v;
            // Each digit button carries its digit as a String tag, and a blank tag adds nothing.
            String data = (String)button.getTag();

            if ( StringUtils.isNotBlank(data) )
            {
                enteredPin += data;
            }
        }

        updateDisplay();

        // The entry is compared only at the exact PIN length. For example, a four-digit PIN is
        // checked on the fourth digit.
        if ( enteredPin.length() == getPin().length() )
        {
            if (enteredPin.equals(getPin()))
            {
                switch (nextPage)
                {
                    case 1:
                        ((BaseActivity)listener).checkDeviceCode();
                        break;
                    case 2:
                        ((BaseActivity)listener).checkDeviceCode();
                        break;
                }
            }
            else
            {
                Translator t = Translator.INSTANCE;
                showMessageOnUi(t.translate("Security_Incorrect_PIN"));

                enteredPin = "";
                updateDisplay();
                failCount++;
                // Failures one to three only show the message and reset; the fourth wrong entry
                // finishes the host activity.
                if (failCount > 3)
                {
                    ((BaseActivity)listener).finish();
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        enteredPin = "";
        // Requires arguments to be present; the default of 0 applies only to a missing key.
        nextPage = getArguments().getInt("next-page", 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.pin_lock, container, false);

        ViewCompat.setOnApplyWindowInsetsListener(rootView, new InsetsPaddingListener(0, 2));

        Translator t = Translator.INSTANCE;

        TextView textView = (TextView)rootView.findViewById(R.id.enterPinLabelStart);
        textView.setText(t.translate("Security_Enter_PIN"));

        // All ten digit buttons share this fragment as their click listener.
        Button button = (Button)rootView.findViewById(R.id.button1);
        button.setOnClickListener(this);

        button = (Button)rootView.findViewById(R.id.button2);
        button.setOnClickListener(this);

        button = (Button)rootView.findViewById(R.id.button3);
        button.setOnClickListener(this);

        button = (Button)rootView.findViewById(R.id.button4);
        button.setOnClickListener(this);

        button = (Button)rootView.findViewById(R.id.button5);
        button.setOnClickListener(this);

        button = (Button)rootView.findViewById(R.id.button6);
        button.setOnClickListener(this);

        button = (Button)rootView.findViewById(R.id.button7);
        button.setOnClickListener(this);

        button = (Button)rootView.findViewById(R.id.button8);
        button.setOnClickListener(this);

        button = (Button)rootView.findViewById(R.id.button9);
        button.setOnClickListener(this);

        button = (Button)rootView.findViewById(R.id.button0);
        button.setOnClickListener(this);

        ImageButton imageButton2 = (ImageButton)rootView.findViewById(R.id.clear);
        ImageButton imageButton1 = (ImageButton)rootView.findViewById(R.id.backspace);

        imageButton2.setOnClickListener(this);
        imageButton1.setOnClickListener(this);
        pinDisplay = (TextView)rootView.findViewById(R.id.enterPinLabelBottom);

        // The first display is all underscores; it needs pinDisplay, set just above, and
        // enteredPin, set in onCreate.
        updateDisplay();
        return rootView;
    }

    @Override
    public final int getExtraBottomPadding()
    {
        // Bottom padding is 23 when nextPage is 1 and 21 otherwise.
        return nextPage == 1 ? 23 : 21;
    }
}
