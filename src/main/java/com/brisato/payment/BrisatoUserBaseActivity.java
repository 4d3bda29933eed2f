/*
 * Base activity for the payment screens. It builds its interface in code: a title bar above a
 * scrolling content column, labelled input rows, hints and buttons, all sized for the screen
 * density and for tablet or phone. It also routes gamepad input through a controller service.
 * onCreate configures and registers the controller service, reads the payment key from the
 * launching intent's "client" extra, installs a cursor image and picks the size set. Screens built
 * on it create their views after that and may call registerPaymentService to bind the payment
 * service with the key. Lifecycle callbacks enable, disable and release both services, and focus
 * changes recolour buttons and record the focused id in currentId.
 */
package com.brisato.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.ControllerServiceException;
import com.brisato.lib.controller.CursorService;
import com.brisato.lib.controller.IControllerInternalService;
import com.brisato.lib.controller.InternalController;
import com.brisato.lib.controller.OnKeyListener;

/**
 * Acts as its own focus listener for rows and buttons, its own controller-service and key
 * listener, and its own payment listener. The two service-ready callbacks are left empty here.
 */
public class BrisatoUserBaseActivity extends Activity implements
		View.OnFocusChangeListener, ControllerService.OnControllerSeviceListener, OnKeyListener,
		BrisatoPaymentService.OnPaymentSeviceListener {
	protected static final String TAG = "BrisatoUserBaseActivity";
	/**
	 * Chooses the value view in createInputRow: true gives a read-only TextView showing the string
	 * as text, false an editable EditText showing it as a hint. It is read when each row is built,
	 * so it must be set before rows are created.
	 */
	protected boolean isSupportInput = false;
	/**
	 * Id of the view that last gained focus, written by onFocusChange. It stays -1 until such a
	 * view is focused, and losing focus does not reset it.
	 */
	protected int currentId = -1;

	/**
	 * Assigned in onCreate and checked for null in the input and lifecycle methods, since those
	 * can run before or without it.
	 */
	protected IControllerInternalService mControllerService;
	/**
	 * Stays null until registerPaymentService runs with a non-null key.
	 */
	protected PaymentServiceApi mPaymentService;
	/**
	 * Taken from the PaymentClient extra in onCreate; it gates registerPaymentService.
	 */
	private String paymentKey;
	protected CursorService mCursorService;

	/**
	 * These defaults are replaced in onCreate by the tablet or phone set. The three text sizes go
	 * to setTextSize, which reads them as scaled pixels, while iconSize, inputTilte and
	 * buttonPading are raw pixel values.
	 */
	protected int titleSize = 20;
	protected int textSize = 18;
	protected int hintSize = 16;
	protected int iconSize = 100;
	protected int inputTilte = 26 * 10;
	protected int buttonPading = 30;
	private Display display;
	private DisplayMetrics displayMetrics;
	/**
	 * Display density scale. It is 0 until onCreate reads it, so dpToPx returns 0 for any earlier
	 * call, and on tablets it may be raised to 1.5.
	 */
	private float density;

	/**
	 * True for large and extra-large layouts. The size bits are masked out of screenLayout and
	 * compared with the large bucket, which the extra-large bucket exceeds.
	 */
	private boolean isTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Full width, content height, centred vertically inside a LinearLayout parent; -1 is
	 * MATCH_PARENT and -2 is WRAP_CONTENT.
	 */
	private static LayoutParams createCenteredParams() {
		LayoutParams params = new LayoutParams(-1, -2);
		params.gravity = Gravity.CENTER_VERTICAL;
		return params;
	}

	/**
	 * RelativeLayout form of the same sizing; createInputRow adds its left and right rules on top
	 * of it.
	 */
	private static RelativeLayout.LayoutParams createCenteredRelativeParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				-1, -2);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		return params;
	}

	/**
	 * Same as createCenteredParams plus top and bottom margins; only the top and bottom arguments
	 * are applied, and horizontal margins are 0.
	 */
	private static LayoutParams createMarginParams(int left, int top,
			int right, int bottom) {
		LayoutParams params = new LayoutParams(-1, -2);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.setMargins(0, top, 0, bottom);
		return params;
	}

	/**
	 * Truncates rather than rounds: with density 1.5, dpToPx(15) gives 22 (from 22.5) and
	 * dpToPx(5) gives 7.
	 */
	private int dpToPx(int value) {
		return (int) (value * density);
	}

	/**
	 * Returns a vertical root holding the title strip and a ScrollView. Rows go into the inner
	 * LinearLayout tagged "content", which sits inside the ScrollView so long forms scroll. It
	 * reads density and the size fields, so it must run after onCreate has set them.
	 */
	final LinearLayout createPageLayout() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(1);
		LayoutParams params = new LayoutParams(-1, -1);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		root.setLayoutParams(params);
		root.setBackgroundColor(Color.parseColor("#EDF2F0"));

		// The green outer strip shows only through its 2 dp bottom padding, which draws a line
		// under the dark title bar.
		LinearLayout titleAndLine = new LinearLayout(this);
		titleAndLine.setOrientation(0);
		titleAndLine.setLayoutParams(createCenteredParams());
		titleAndLine.setBackgroundColor(Color.parseColor("#76CD00"));
		titleAndLine.setPadding(0, 0, 0, dpToPx(2));

		LinearLayout titleBar = new LinearLayout(this);
		titleBar.setLayoutParams(createCenteredParams());
		titleBar.setOrientation(0);
		titleBar.setBackgroundColor(Color.parseColor("#26272B"));
		titleBar.setPadding(dpToPx(15), dpToPx(5), dpToPx(15), dpToPx(5));

		ImageView logoImage = new ImageView(this);
		LayoutParams logoParams = new LayoutParams(iconSize, iconSize);
		logoParams.gravity = Gravity.CENTER_VERTICAL;
		logoImage.setLayoutParams(logoParams);
		// The logo is an embedded Base64 image decoded into a bitmap on every call; flag 0 is
		// Base64.DEFAULT.
		logoImage.setImageBitmap(BitmapUtils.toBitmap(Base64
				.decode(
						"iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAAbYUlEQVR42u2deZgcVb33P6eqt+mefU1mMpkM2VcISAJhC6+oYISHHRXZ5HJdnlcU4SIiEBS9XEH0JaLyKnhdWFQUc/HGCBdckHtZsxFC9kwyhGQymX3rtc55/6iq7qrepmemA/KGM8/vme6uU3Wqft/zW89SQinF++XdK9r7LHgfgPcBeL+8e8Xj/rrU9e3h/dX6/NLIKQFNXVHqkR8O6rJJQ+lSCQCEALBtiEAp8GkKQ8HmwQD7Ij5EWoNHgcXZAfwJeALYfO2Utf35Kgu3EU4B8Gx3aXW5Li+r8hk3leqy0SuUHxASEBbZLBU2GAp0AZpQbBkq4c0hvwVSivPq6ACiB3jLAuGRa6es3TcmAF7qDU4O6GrVJH/8Al2gx6RAKpPVKsl8lQRBkEJEAEFdsj/i5dW+YAop5Wb6UeR7/RX4wj81r32jIAA2DQZKUfyiMZC4IGwIIlIDAcJiuObQKU5JEA5AgrqkK+7htf4AEUNLSkG6x3sUgbAe+MR1zX/akdcI/7i9SkQM8b+rvcYF/QmNQUPDUCAVSCUwlCAhwZD2b7iO278llKBESIKaRCneJ8XxSvGtH7efXZVXAv7es3xapVduKtFU+ZChoQuHmhFpPd46JjIkAbyaQheKLYM+9oz4TJTFUa2G7HIhsPqzLU+rrF6QBhd4NVU+YGhogKGExVzlVjsCRPKYGwwApEDTFCFdoUYxvEcZCNcD24CtOdxQdWlcChJSJHW6sCysUE7mK7dU2GBYtkICXgReDTxCWddLa0kdlQCcAVwCfCMHAMwJGwLDZjAkGY9wfBcCDYVQbu9HKNAsfzQhwadJ/EISU5rL2BzFxlgALTkDsbjErzANq3CqGwcQpgSAQDg+p9SQYYEQk+BB4dcU/ZYx0oTJ7KMYAAA9HwAGmJ6MM7hK2gGL4ZoTCOHs/eZnaf2uCVhc8c9sHdxE+8irbnugjlp7oPIAIKRAWcZXuTwfIUQKDMsOOCVEE24pUQh8CKYGz2JG6CKe7ryHnUN/sZ0hcmXB1dEMgKEgrsCwmZvWw1OfU+Bg9Xwt6UmppBRU+BYR0GoAOKfhVoJ6JZv6nzTvQBzVIOSSAKVkmgoSuXq9SvV8w1Y5Ds9JA6p8K9wuQO3nKdHK+Z+en6EcbFbW+UcjIOkqSEmUyRCn5+NwRzVXUKaSzDZ/SxlmXWhUek/JaHBJ9acI6JU813k/EukCoZDBOfX/MwAJpVAyxQiXDXAAojmjYIGr12tWLNAcugiPKM/a6KKKj+HXQqztuJuESmSND44WIDIlQKjsALjUUSqwSoIhzFS07aI2lXwsb8Ozy87Ep4VYfWAlcRnNzuRxcFm9twFQSFsXOxmeRe1ksxGGJQW60Cn1TB218dbQEi6Zci9PvHULMTmclYETnTPwjwaIyAeAoZSSdsJM5er9bgPsygdZ32eVnYdwxxs5y5SSBVw+9X4eb7+REaMvKwC50tnvRVBEvnR0wjDzQIaLIGFkp7hN0jrXomNCHxvTTdUHpnPltB9QptdjumEmKWllUK3Pyorkkmlemfa5QKJAUkeI8rqhdrog3fAm0VLZVZGW/K9R6Zs+5p5R5WviqtYf8sjeG+iOtufsrXY0LdJVlMrSvYrc1bM1Mdam8kqAoSAhUxSXWb4rmwRxaZJ9LC5hetlHLWd17KXMW8tVrQ8wKTA77wAHKjUglPydLHXJTVKNndQoxwohqUYxwppw612R5hHhzAVZiBoO+1DjmzOhXhb0VHBF6/d4fO9X2Te8cdQeVqxO7rQvxbY5hccBkqQKslWNc9aDc9TL5Qk50tFTQida0hRHF95x3ZRfD3F56738pv0Odgz8j4vT6h0wsPkYnw7UaFH8aCVNBSniUpGQCiNJlspxqiQFCateQprnxKWi2j+DCm8jAM8evHdCTPBqfj7e8i0WVp6FUgqFwozS3STTSDn+Zzs+UXL+2d+dvzvrZasv05Byu6GGG9V0wyGE87vIiA1mlC4HIGIMsqlnDRXeZk6qu2L8iXPh4aKpt6PjY133msxerlKGUeWQBJXD+B1p7ZIc8VP57XB6HICwH0o5ajrm9rjASIsVZpebAAzGu4grxV86HqTa38Ks8tMn4DdrXDD1q+jCx0uHn3Qx2/V/lPEFlYzcdeoCLdT4Gyn11ODTAkgMRhKD9MU66AjvIWIMvmOxQ0YuyPmAWlrrIhsYlgta65tKbWAaAP3xTuLSlIwn27/ONdMfpKFk5oRu9LzmG/FpQf7a8cuszFHuW3N1/SrfZBZUnsH8ytNoDs3Dq/nztnUo3MbW/v9mfffTHAzvzgBA5LE9YhTA8kfCEuWsoNI9IicYjpYMYFb5acnzhuN9xCXWzIowj7bdzGdmPUzIUz0hEM5u+hxerYRnDvw4Q7zTe7smdBZVncmpDZfREpo/pnYaSlppKGll+aRP0Ta0if868DO2979ckDSM1UlIA0BlRcm2C5rIRNMGYm7lqSkAEoMYhplX0oDucAeP7fkK18z8IZ5xekZ2+eDkq/EIH2veesA1poDl2+vCw7L6Czhz8hVU+OomrCJaS4/ln2d9j639L/K7vd+hO3Ige88u3BMSOb0g20obaZSQ5u9Oz8d5LKBVMK10oQOAARLO+krRNriZ1fu+WRS9ecakT3JBy01WQJbyLhZWn8m/LHyc81u+XBTmO8vcipO5eeEjLKlbkfRqyOIRZftL94xGlwBRAIQOgzy7cpkr+h2K97muJRRIAeu6/kS1fzr/a/KVE2bIyfUXooDf7b2HSm8DF7d+hbmVy8Z1rb5YJ/2xw8RlFE3olHtrqAk0ZkT0Pq2ETxxzGy2lC/ht23cwVHxM6Ytsg06edBFOV1T5wLAPLaxyezlD8UEMmfKUsDKnCPjP9h9R629lUfVpEwZhWf2FNJS0MiU4G78eLDCfI2kb3My2vpfYNbiB/cPbiRojWYLBIHMqTuK0houZWXFCWrvnU+lr4OHttxCTkQllX7NKQN7enwaIR3iZU7HE9dtgrJ+4dM+mNjClAAwe3n47/7LoIaaEZkwYhOlliwuqt2/oTV7pXMOG7mcZjPeOypgROcz6rudY3/Uci6rP4FMzbifoSY3wzas8mc/M+S4/ePOLJGSsMOUvRpWAsQ3KCgHHVByb0fvCiRGkNbIvHapKCfOcuBxm1ZYvc9vin1HureZIFUMleKVzDX/r+A37h3fk7pEqf2/d2P1XOkb2csPC/0uZ435nVZzAlTNX8vD2W8cSnI1uhAslQyoWVGXq3aHEoFnHTmekGXelFIfDB/j+GzcV3HvGUmJGmD8feIyV687j0d13sX94uyt94UxPOtMcMt18Os45ONLGg1tvQqYl9E+o/RBnTL50THzLDYBUY6YFVSdnMEBK6cglmZSQioShMAyFkibt6NvEQ9u+UVTmHxzZzZ3rzuPJtvvoix5KtpXB9LScUfKYXV9m1t3dv4nn3n4so80Lp11PfWBqRp4qnezr5R4Rs3L9RoFU6Z9EUyhz8GUgPuQYNzATeEbaZ8NKY7/QsZan9v170QCYHJzO+dO+BEq4xgTs+U4Sx8y8LDl+V33H2IFdb037Q0SNcGbicPrNyToq/1jC2OMAJzlFaVH1shy6zl3fUA5pSMtaSqX49a4HeLXzz0UDYUn9Ci6bcQvuSfHu8UynL5+LlENF2X/DiQFe6vxjRpvzqk5iXtVJydgg41oOtTYhFWQzUkrFguqTsjIgvb6UiqbgDI6rOZ1ZFcdTH2hJqyN54I2vsXdwW9FAOG3SxVzceqNDpbjHk9M/IwVLaj/KuVM/S2PJjOR484zyxVw583bOab4ar/CCUrzW+XT2fFXLZ5PtZaNsk2LH7gUlPSCNuVUfyA6AZYCTmT0ByxvP5+ypnwRgR/8mVr5yVVJFmJ5TmG9v+CJ3L32USn9tUUBY3vQJYjLC6rZVqblOOVLUK1qu49xpnwPgI81XsfLVi1Aovnzsg8n0SbW/kUd3fovtfesYSQwS9JS52jumfCHTyxexe+D13FGIGmVAplBqDs2gzFuRw/0z0w+2yjGkIuApdSTrBrNeszPcwd0brs85UWs85cPN17Ci5TM5PR1bDc51OBNezU9r2UKaS+e4clctpXMs1WmwJweTlzddmrq2g0iqH5XHBsjCaV7VibkHUvAjJcyvWspDy//MqlOf4sS6M5PHm0KtXDX7Zi6Z/jmqfA2u6+7sfZNd/W8U1TNa0fJZzmi81Bzfdqofmfq+s2+9Y2g2RtvAZnb1biScGErFA11/S04t2dO/OWtbJ9SdhV8EQZqr2m1SklT7xVBBi2qW5g6vNR9SKUq9FVT6a6j017iO15c0saLlcgBe7HiOw+GO5LFr597E3KoTih4bfHzGLQzEull/+NkMVaSA1W0P0B09QENJCy93rqUz/BZKwcpXLuYD9R+iO3KQdZ3PJs86MLw7azs+zc+xNafzSudaVwAmrKAUlWdErFAAhNCYV318bgCEF6kUJQ61k6sMxgaS7V40/dOc13oFR6IIofHpuf9KX/QQbQOb0wZYFEol+PuB31Hhr6c3eijJqd5oB9t7X2U43mc5piYEXZG3c7a1uG45Lzs8JeVI3av8ABT2MFNCLQTzMDfoKUcq2NKzge+//nVC3jIum3EdIa9ptN4a2kN/tIegN0R/rB+p4PTGc7h6zg1HdJzWq/n53IL7+fb6y+mOHHTktQSTgtO5cfHDlHmraB/axn0briNsDHH9ogdYUH0KCsWvdnybZ/c/Zo5x5BgXAFhQcwqa0FBKusZRTLc4rw0oLPqdUT4v74OWesuRUrG3fxd/3PsET+z8KYYyksf/0PY4X33xar7wt0sYjg0xp/I4vnxc9rGC5w/8lP5YZ9FAKPfV8Jn538Wv+czltkohlOIjU6+izGsuZJ9aOoeTGs5hamgWC6pPSTLvI1OvNudEARGHbcjsgGVMCU5Prqez51JpShUnFzSrcmHehwx5yjPOsXu/na62g7H6kkbuWLIKr+bLuM4rh57hL2+t4hdbv0C8gLRvoWVq2Twum3mra1AllhbdxowRhuM9rlG3vlintX5akZDRvHmsGZWLkxZeONoR5AvECgRgRmV+CagO1GWc8/E/ncHV/3U2n//rxbx66O8kpMKnBbhz6QNU+KoyczrDb3HP+q8RMSSHw1v59Y6vFlUdLZt8Aac1XmzO8Bawdt9P2Nm3jqgR5pVDf+TlQ2voiXbw8623c2B4Fzv6XuOX21a6ott4HgBmViy2ZoxbZE3dSVdB47IBx5TPznu8vqTRdS0B9EZ66KUnhbwQ3Hj83bSWz8oSRxjc9eqN9EaGGQzqTApqbO19jmfaV/HhqdcXzzOadSsHhrezd2AzA7FOvrfxahcvBPBSx3/wUsd/pIypEFnHzdNLS/l8hGN7n+QKoomqoOpAPSWe/KNP9cHJo17n0pnXclrjh7Oe/8i2B9nasxmpFIdGJAJzzurzbz/ExsP/WTQAdOHluvnfo8xXiSaUtdpHWe0pdw8WylqEmKL8nbAZj6ZbPd8611xDMTEj3BRsGfXBmkItea9xXO0Srp33pazntg3s4udv/jBZt2vEYDimCOimu/j73StpH9xUNBAq/Q1cO+8+dDTXRDMNc0m7UA7CsUwXkA7HIr1oQmdSyVRrSweVYrbK5wUVMEW7qXR0AKoDtZT5qlx7CtlUFajn9qXfRYjsU9i/s24lcWmk9h6S0BWR+DVhzdyO8fj2L9If6ygaCDMrl3Bu65eSHktywoEiY0seDXuvDJPJ+cqk0DFmXau+pYompoKmlE4rbKy2YnaWkSCNlUvvoyotMrbL2r2/Z+Ph1zLOOzQsUUrh0UyfOpzo5tc7bijqaNpZUz/NcXUfSu55Z651I6manCrKVkWjBZq1gSaX2rJAmBgAk0NTCnqgWZXzM869Zt7nOa4uew5pKD7I9zfdk7XN3qjBQFwS1K1pLgIODr/Bmr13FdUzunzOt5gUarU8I1t34yZrDwyf7h/1ehX+upTkCNA1hSYmqIIKBWBR7fGu846rW8LV8z6fs/4vt/6E7nB31jajBnQMSwIekWSEADYeXs26zt8WDQC/HuTa+aso8YSSjLbdVC2NagKTRr1elb/ekiLHgkYlJiYBjQUDcII1DKcIekq586R70XLo/e7IYX61/ed5290/ZBA1FAHdVAW65Vk8vfduOkd2Fg2E+mArn5z9r+iWstayMF8IqC5pLCDqrkuCZ/9XeVMRozA/5C2jzFde0INU+CtpLmtFKsVNJ9xBQ3Byzro/feNHDMWH87bdF5H0RyVlfpEEQBcKpSI8uesG4jJcNBAW1p7F8uZr0DXTDmSSorl09KVYQW+52VGS95s5v3ZM4wENJU1jepDjaj/AmVPOZkXr+TnrdI4c4okdj4/adjShODAk8SDQzF0pTO9CQE+4jaf3frOo9uCj025gRuVSl/qxgykdQXPpglGvUaKXoSHQbRITDMTqShrGFu43ns5tS/Mz5tFt/07UiI0+B0kp9vQlGElISn3CNJB2r9Jgc9dq3uguXpAm0Lh89n1U+RuSnoyG7Q0JZlQuHfUaAU8pmqZMEvb5EwAgnxrJOjDedCaV/sqcx4fiQ/xm+2MF56D6YpLOEYOQJ6UONAEeAR4Nnm2/i/7o/qKBEPJWccXcVfh1r8sVbS6bS8hbVYBRD6Gj0C3gdDPQ0MbtBTWExgaAT/flPf6b7Y8xEBsqeJ1uJKHY0y8RQuDTBLoQaFaApgsw5BBr2r5i7dtYnNJUuoBzj7kNXZjt6QjmV3+woHM1oafOE8n7nIgETCragykUv9r+6JinQ+4fTBCOW2oIhccKmGxd3TGykZcP/rio9uCEhkv4wKQLTVugwcK6FQWfm5IcU0rJt0hvtNeZFBOAF95+nvaBfWM+rz8qOThssKDWy1DMZL6yp/1Yt//KwR8yrXwZk0KLina/K6bdweGRHWhCozrQXHjCT7OBwNxHVZtAIDZpjDYgX3l826Pj2i4gnFDs6TcQQEA3oxvhEnGBEAbP7P1KUV1TXfNxyaz7ObHhk2PMuKbuTZiekDZuFTS5tLEoD9MT6ea59ufGvVh6T1+Cnoikwq8BqRyRrgmEZnpGQ/F2Xnj77qKqonLfZObXrBgjcCTjCY8YNRmXmyp8VfgLyH8UUv6w+w/EjcS4JEAq6Awb7OlPEPQKPEKga6Z+9Qis72aMsL3nSfb0P1tUEITQxwaARR5hqaN8k3PzTa2uLakt2kOs3vX7Uady56OEodjVmyAhFaVe4Uh2ZUatL+y/k+F4J+9GSchI8j48Fo3bC6oL1hflptoH2ll/aP2E92zYN5CgPyqpDGgocCW9dAsMTYOY7OP5/V97VwCIGcNJFSSsexolHZ2bqgPFkYCn9z49btXjpK6wZEdvAq8GAS3lo+tOECxgOoZfZEv3L955AOSglS4ReDRTNer5ckH5xL4h2FCUm1q7Z+2E1I9NcUOytTuOVFDuN3dz17WUqHvSVNGGjvvpj+55hyVgMHUvmunza2LcElAz4Rvqi/bxSsdrRZEAqWB3X4KDQwYhj2YN/YHQ7OjY7nHCWiIb5b/fvgWVZxz3SEiArYI8CDsmGJ8RbghNXAK2dL2JIY2iSIBSiu6RBFu7Y/g9ioBH4BHgtcj2ikzDbKqA3sibbO760TsGQNwYSnpBZuJQjF8CaotgAwSiaL1fKnMDqW09CaIGlHpFMuJMGmMtlajTBXg0wdaeh+iObH6HVFAfupbS/17zPrR3TQLm1Mw2JysVSQKUUmztirGvP0HIa3s+qQSdSBtONKXCYF3HrRgqesQBiBiHTfA1Mw1heUPjlIAixAHVgWqObzi+qFLQG5G80RXHowuCHpGcEJvyitzZSE3AcHwvb3Tdd+QBSHQ6BnPMgSRN5BkTVnn+DgwdZDA2OOGbOueYs/O2M9Y/iWJjZ4xoQlHqM4crPRbpmsJjvVLLHryxRqXY2/crDo+8dEQBiBqdeCwV5NHM13ulz4ooeG7o6Y+fBUBNSTXLm89gWdNSZlRNp7lsCrUlNYS8oZyD7s5y7vQV3PFCcaeT7OyN0z5gMLvag0dLzd90rsxzvrXJnqu8sfM2lk9djVcrPUIAdKSidGGqR5G220Z6OnpUDnaNdPPb7U/y2+1PZhyrKalmWdPJLK4/lrk1s5lW0UJ9sJ5yfxma0NCFzrSKFo6tW8jGzteL9qDDMYPXOiIsqisj6NUIJ6Qt7slVuzgwsftgzDjElsPf5LiGfysq4xWSaKKbcKw9+TI8O1Ob7gWlATCx9wt3jfTw1M41PLVzTZa0rM6UsiamVbQwGBsu6qaohoLNnXFihsKvC8IJk+HmVEaRfKlQco9Pa2KtAg4Or2Hy8IdoCH1wXKxOyGHCiUMMxnbRG9nE4ZEXGIq1JT0yn2O/N4+WOSifvkbsEFB1JMRRqgRt/fto6993RMR9S3eMLV1xFjf4GIk7XrYr3Lu12NxQKrWNy5vdX6cqcDw+vSonow0ZJmJ0MhTbQ190E50jLzAU25FU206t59ryU+Bwj639enJKADwNzOE9WMIJxfpDUU5tDjAQk4QTKjUbTbik3JqzL5JLJROyj23d32Bh3XeQxIgmuhiOt9EXfZ2e8Iv0RV/Paiftl1Y4zY2mud9AYu8RUe7X6ItII2LIDflswCPAF9+LAMQNxfP7I1w6O4RXF0TSXhLkDghx7cMsgM7wc/y5fXFSNdlxkd1703t0+nVFjjq6BsNxRVOph5294Y3DMfWDPIEYm5Ximffqa2Pb++Ns6IyZYwTCnNDl3DHFyVyXR2Qv3k47LoTIIC3lz7uiXN3OPdm/WemPqAGNpR6i5lqH/3PnqVXbcgIwcmNnVMEtCnrz7yPyj0lRA14+EEkuCzKy7CNt/s+y9X0Wicn5ZieRZYNW4QZW00y1WOnTmFnl5W/tkbW6Jp6El3O/yM0Su9eB64CfA6H3mhp6YX+ETw0lCOipvFM6s1IL5ty8cxpmJd2uq11PCCuV4pCSTIdDEY4rWsq9TCn38Pudw+s6hhP/dPuyHRm7A2a4nZGbDhsKnlJwsYLN7zUp6I0avHYwRsjreJU6uKdqpfFMCQfZVbRM1SOSM6aFg9yjcR4B9UGdEycH8OpCPbJlcPWGjujFty/bkXVlt8g1F8h3b52O+erVjwJXAie+F6RAF/DBaSXcdVo1vRFp7t4o3BnZ9HchOA2tvbLdeY6WEb+mjK3I+C4YjMnIrt74pv2Die/v7ov/4fHz9g7kzBCPNhnLe0+tD1gMnAdMArxk2qt/mKIJmFvrC127sLwlIZVKmPMURbo3k/wti+eSLid62kHn9pOOOEsTAqULEekKGy++NZj4ycObBnbHb+7KO09yVADeL0e4w7zPgvcBOKrL/wO62TnsQCc8tAAAAABJRU5ErkJggg==",
						0)));

		titleBar.addView(logoImage);

		TextView mainTitle = new TextView(this);
		LayoutParams mainTitleParams = new LayoutParams(-2, -2);
		mainTitleParams.gravity = Gravity.CENTER_VERTICAL;
		mainTitle.setLayoutParams(mainTitleParams);
		// String index 0 supplies the title text.
		mainTitle.setText(LocalizedStrings.getString(this, 0));
		mainTitle.setTextSize(titleSize);
		mainTitle.setTextColor(Color.parseColor("#FFFFFF"));
		mainTitle.setPadding(dpToPx(5), 0, 0, 0);
		titleBar.addView(mainTitle);
		titleAndLine.addView(titleBar);
		root.addView(titleAndLine);

		ScrollView contentsScrollView = new ScrollView(this);
		LayoutParams contentScrollParams = new LayoutParams(-1, -1);
		contentScrollParams.gravity = Gravity.CENTER;

		contentsScrollView.setLayoutParams(contentScrollParams);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);

		LayoutParams contentParams = new LayoutParams(-1, -1);
		contentParams.gravity = Gravity.CENTER;
		// The tag lets code holding the root find this container to fill it.
		content.setTag("content");
		content.setLayoutParams(contentParams);
		content.setPadding(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(15));

		contentsScrollView.addView(content);
		root.addView(contentsScrollView);

		return root;
	}

	/**
	 * Builds a white row with a fixed-width label on the left and the value view filling the rest
	 * to its right. The title string id doubles as the label's view id so the RIGHT_OF rule can
	 * point at it. That rule resolves inside this row only, so the same id in several rows does
	 * not clash.
	 */
	final RelativeLayout createInputRow(int titileStringId, int inputStringId,
			boolean isPassword) {
		RelativeLayout inputRow = new RelativeLayout(this);
		inputRow.setLayoutParams(createCenteredRelativeParams());
		inputRow.setBackgroundColor(Color.parseColor("#FFFFFF"));
		inputRow.setPadding(dpToPx(15), dpToPx(10), dpToPx(15), dpToPx(10));

		TextView titleText = new TextView(this);
		RelativeLayout.LayoutParams titleParms = createCenteredRelativeParams();
		titleParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// A fixed label width keeps the value columns aligned across rows. For example, a phone at
		// density 2.0 gets dpToPx(80) = 160 px.
		titleParms.width = inputTilte;
		titleText.setId(titileStringId);
		titleText.setLayoutParams(titleParms);
		titleText
				.setText(LocalizedStrings.getString(this, titileStringId));
		titleText.setTextSize(textSize);
		titleText.setTextColor(Color.parseColor("#4D4D4D"));
		inputRow.addView(titleText);

		if (isSupportInput) {
			TextView inputText = new TextView(this);
			// The tags "inputText" and "inputEdit" let callers find the value view inside a row
			// without an id.
			inputText.setTag("inputText");
			RelativeLayout.LayoutParams inputParms = createCenteredRelativeParams();
			inputParms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			inputParms.addRule(RelativeLayout.RIGHT_OF, titileStringId);
			inputText.setLayoutParams(inputParms);
			inputText.setText(LocalizedStrings.getString(this, inputStringId));
			inputText.setTextSize(hintSize);
			inputText.setTextColor(Color.parseColor("#CACACA"));
			if (isPassword) {
				// Masking is applied to the read-only TextView too, so its displayed string is
				// hidden the same way as typed input.
				inputText.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}
			inputRow.addView(inputText);
		} else {
			EditText input = new EditText(this);
			input.setTag("inputEdit");
			RelativeLayout.LayoutParams inputParms = createCenteredRelativeParams();
			inputParms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			inputParms.addRule(RelativeLayout.RIGHT_OF, titileStringId);
			input.setLayoutParams(inputParms);
			input.setSingleLine();
			input.setTextSize(hintSize);
			input.setHint(LocalizedStrings.getString(this, inputStringId));
			input.setHintTextColor(Color.parseColor("#CACACA"));
			input.setTextColor(Color.parseColor("#4D4D4D"));
			if (isPassword) {
				input.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}

			// With this activity as listener, focusing the field passes through onFocusChange and
			// updates currentId.
			input.setOnFocusChangeListener(this);
			inputRow.addView(input);
		}
		return inputRow;
	}

	/**
	 * The controller service gets the first chance at joystick and other generic motion; events it
	 * consumes never reach the view tree. Before onCreate assigns the service, events pass
	 * straight through.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		if (mControllerService != null
				&& mControllerService.handleExternalInput(ev)) {
			return true;
		}
		return super.dispatchGenericMotionEvent(ev);
	}

	/**
	 * Key events follow the same rule: the controller service sees each one first, and only
	 * unconsumed keys reach normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (mControllerService != null
				&& mControllerService.handleExternalInput(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Grey hint text with a 10 dp top margin, for placing under rows in the content column.
	 */
	final TextView createHintView(int hintStringId) {
		TextView hintText = new TextView(this);
		hintText.setLayoutParams(createMarginParams(0, dpToPx(10), 0, 0));
		hintText.setText(LocalizedStrings.getString(this, hintStringId));
		hintText.setTextSize(hintSize);
		hintText.setTextColor(Color.parseColor("#CACACA"));
		return hintText;
	}

	/**
	 * One id serves as the view id, the string id and, through onFocusChange, the value stored in
	 * currentId, so callers can tell which button is focused.
	 */
	final Button getButton(final int id) {
		Button button = new Button(this);
		button.setLayoutParams(createMarginParams(0, dpToPx(10), 0, dpToPx(5)));
		button.setId(id);
		button.setText(LocalizedStrings.getString(this, id));
		button.setTextSize(textSize);
		button.setTextColor(Color.parseColor("#FFFFFF"));
		button.setBackgroundColor(Color.parseColor("#0EA7FF"));
		button.setOnFocusChangeListener(this);
		button.setPadding(0, buttonPading, 0, buttonPading);

		// Mirrors the focus colours for touch: green while pressed, blue again on release or
		// cancel. Returning false leaves the event unconsumed, so normal click handling still
		// runs.
		button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v instanceof Button) {
					Button view = (Button) v;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						view.setBackgroundColor(Color.parseColor("#76CD00"));
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						view.setBackgroundColor(Color.parseColor("#0EA7FF"));
					}
				}
				return false;
			}
		});
		return button;
	}

	/**
	 * Hides the soft keyboard bound to the window that holds view, looking up the input method
	 * service through the given context.
	 */
	protected void hideInputMethod(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Short toast of a localized string, looked up by the same integer ids used for titles and
	 * buttons.
	 */
	public void showMessage(int id) {
		Toast.makeText(this, LocalizedStrings.getString(this, id),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same as showMessage but with the long toast duration.
	 */
	protected void showMessageLong(int id) {
		Toast.makeText(this, LocalizedStrings.getString(this, id),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Shared listener for every input EditText and button built here. Buttons turn green on focus
	 * and blue when it leaves. For any view, gaining focus stores its id in currentId; EditTexts
	 * from createInputRow get no explicit id, so for them that is View.NO_ID (-1).
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (view instanceof Button) {
			Button button = (Button) view;
			if (hasFocus) {
				button.setBackgroundColor(Color.parseColor("#76CD00"));
			} else {
				button.setBackgroundColor(Color.parseColor("#0EA7FF"));
			}
		}
		if (hasFocus) {
			currentId = view.getId();
		}
	}

	@Override
	public void onControllerServiceReady(boolean isReady) {

	}

	@Override
	public void onPaymentServiceReady(boolean isReady) {

	}

	/**
	 * Setup order matters. Window features come first, then the controller service is configured
	 * before register, then the intent is checked. Only after that are the cursor, density and
	 * size fields set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content view is set; FLAG_DIM_BEHIND dims
		// whatever lies behind this window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		Intent intent = getIntent();
		mControllerService = (IControllerInternalService) InternalController
				.getControllerService(this);
		// Stick simulation is started and the listeners and flags are set on the service before
		// register is called.
		mControllerService.getStickSimService().startStickSim();
		mControllerService.setKeyListener(this);
		mControllerService.setEnableFullScreenMode(false);
		mControllerService.setControllerServiceListener(this);
		mControllerService.setAutoDriverCheck(false);
		mControllerService.setAutoGameGuide(false);
		mControllerService.setEnableTouchGame(false);

		// A registration failure is only printed; setup continues with the unregistered service.
		try {
			mControllerService.register();
		} catch (ControllerServiceException e1) {
			e1.printStackTrace();
		}
		// With no client extra the activity finishes and returns at once, so mCursorService,
		// density and the sizes are never set, though onDestroy still unregisters the controller.
		// If the intent itself is null, paymentKey stays null and registerPaymentService later
		// does nothing.
		if (intent != null) {
			PaymentClient client = intent
					.getParcelableExtra("client");
			if (client == null) {
				Log.e("brisato", "client is null!");
				finish();
				return;
			}
			paymentKey = client.getKey();
		}
		mCursorService = mControllerService.getCursorService();

		// The cursor image is another embedded Base64 bitmap, decoded once here.
		mCursorService
				.setCursorBitmap(BitmapUtils
						.toBitmap(Base64
								.decode("iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAGgUlEQVRo3tWaXYxVVxXHf3uffc+9MwMMMDBAp61gtQVLoQzQJj4YtYkh4oOaqA8+mBhfqlXTRGsrNGma4EctqSZ+NI1JjYmJsQ+1+mBSBlsqodVaaKHABEpqJ01RpOB8nnP2x1o+zDDAMOHjzgAzK9kP99ycZP/3+v//a+2VY8wP207UB+zHdEh7TaeBhgHhukTxQP8Vv2PnuXxxqstvY6t0Y5h1YTevvoX1Ny/dmMQ/JrDSAOjYmg0AbuyYy3c33c1tNy29xw+WP0+V3jabQNjTQwVrli3mwc13c+Oihff4/uLxGKTL2FmSgajKaalY+8ElPPz5j/Khmzo/EwbKX0vQ5cwCEFYUihh5vyhYt6KTBzbfxbLFCzZVA8VjGuia8QASQtKET5ETwyOsXN7B/Zs3sqxj/heqgeIJonaN6+GMJvQKNWIuczUDQAFPwmuiiJFTRUn3rZ3cu2kdHe1zP1f2Vz+WpB3GzNQMqBBFiCokhMJH+ouKjatu4JufXu+6Oud/2Q9Wv0hRO2aiJpwAXoWgQtJRToQgeE1sWLUU4ww//dOrXzrdPzzcaG/cj2NgJtmrjZLwIuetoMKwT5wcKVh1Swdf+9QaOtrnfLUcqH5E0HZs85ydfhdCCZouWJFEESIDZcm6VUv44sdX0tKof6Uc9D/QSCs6M0A4QagIVCRkIjcM+AABYePapQRNrc/sOvL1/oFC6m3590ydketNJxdVqVTwKohOvhvvR//fsGYZxhp+33P43sGiouHy75BRXU8QNiF4SRddQRNDlWegqlh9+yI++8kPZ3Pa6veV/f5hE3DjmrgOlHJJdXyjIhc/Sl8lggh3fGQxw0Xgzy8eu68Y8tqYlz+CIaFwra3WpTH6hItQ6NwIPpFj6V7XiZfU3vNK39ZyMMRGi9sGRGrmmmbCJaCScFENTIyqitTrGXeu60RU+euevq1llfJGPdtyrWnkkgiVRILIJSl0XibKhKtZbl/bQUDc315598FqJJ1qWLdd82t3l3BiBM/lU2iiJlzNsmrNQi1jtC+//N6WcihSn+O2k42BMFdXFy6oUKZIlIQ0cZkvfSKvW7O6eyE+xgX/fO2/j/qhNJI37K8UIANTN1ctIy6J4hEiemEhu2w6CXndsrK7g5i0df/rJ7cHr22uZh6/QBNmEnpNwYJdMkIpgSiKSvPHVJVQyy23rp9PylLL4X3/ezRWOlCrmafG7xCG0ZHNuSDOPNOmbVTxY52o6tTyHMqEyy0r7mjX6Gnp3XdqWyg1OLFPo2AwkBQd04fBoJmipwQGdQoupJEkgk7DQKuqEi7PzAc2zKFMcdG/Dgw8lgoddnX7h/HTnijqBMRmeyFGC1lC0WlSmvdCLbcs3zAPEV3Ud2jwyRikzTn79KSOZJt3KieqeJm+DJynibqla0MbyciC44eL7ZLEW2t+N6mQp9ROa0KmQQMXaKJIZLll6ZpWTYkF/+4d+YlGHbaZ+eO0NnNxrJHTqzDUjZWQ1a1Zsr5BTGnZ+0eqn6lnyDp6pqPAuTg2lRCuYvWvhCw3LOpukISbTx/1v8HzDZvz3FRBOFGhTGN9kFx6vNN00anAtRgW3pUjRroGj8VfSlBMxnNTBKAkTchlDKrMuX3NFaZLDaQKbA7z7nSqNW4Yfis+gTCEZadpbbqdVgKXBmBqhlQo5XFBKpjK8Nc4Y2gFt9iuSIln9KR8Iu4ObzRvo6pczIBsBlIJw8eUan+C/0hJzjD2Csmk54LA2rlmHsYM6pE0N/Wm5jKgRs/WgElAmBxCCf6oUr0aiS/53byTniI3xzHkGLLx7QmKvSxZKoIhMw3ghA7KIZM3Vx2coITJ3lPAjYrPvwPxTUV2+hf1SHxEk9k1OlWdYoz5tnHG4KYkYr1w2uxAA0ifIe6FuKP6hxxJW7Bmj5muG9fZibFOwYWAiQBqYCJInyUdNKQd5T45GB7Cmj3NntRVu5ExsYlzQAB5O0P2Qnyp3Ctvxm8jZjf5DJxOn/crG21rtS9DDyrpBb9XDsStwIzc/FkAZwSbDPqeRfZD6gkH0sH4EMrz1JixMerktbGLxnGLHjSknf6wvBG+T5rZmx/NQAaIQl9G2meIu3yvvB6+RaBnpm9+FIAC72bIIUN6oeqVvWELiR4czIZPDxxDFnlbic+Ht9KBsIXEs9TOmSLMfACG9PdwNL3mtxF5ltqYp86SDz9cOhB2pD3+SQr9Cy1mlnzicTb+D0vs+vZkOOxXAAAAAElFTkSuQmCC",
										0)));

		// Density comes from the default display's metrics, and every later dpToPx call depends on
		// it.
		DisplayMetrics dm = new DisplayMetrics();
		display = getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		displayMetrics = dm;
		density = displayMetrics.density;
		Log.v(TAG, "DENSITY: " + density + " isTablet: " + isTablet());
		// Tablets below density 2 are treated as 1.5, so a tablet at 1.0 gets iconSize dpToPx(48)
		// = 72 px. At 2.0 density is kept and iconSize is 96. The override must precede the size
		// assignments because dpToPx reads density.
		if (isTablet()) {
			if (density < 2) {
				density = 1.5f;
			}
			titleSize = 32;
			textSize = 24;
			hintSize = 22;
			iconSize = dpToPx(48);
			inputTilte = dpToPx(100);
			buttonPading = dpToPx(10);
		} else {
			// Phone set: at density 3.0 this gives iconSize 120, inputTilte 240 and buttonPading
			// 30 px.
			titleSize = 22;
			textSize = 18;
			hintSize = 16;
			iconSize = dpToPx(40);
			inputTilte = dpToPx(80);
			buttonPading = dpToPx(10);
		}
		
		// D-pad mode is started last, once the service and sizes are in place.
		mControllerService.getDpadService().startDpadMode(0);
	}

	@Override
	public void onControllerKeyDown(int device, int keyCode, ControllerKeyEvent keyEvent) {
		// Key 108 toggles the on-screen cursor
		if (keyCode == 108) {
			// mCursorService is set only when onCreate passes the client check, and showing the
			// cursor goes through createCursor rather than a separate show call.
			if (mCursorService.isCursorShow()) {
				mCursorService.hideCursor();
			} else {
				mCursorService.createCursor(0);
			}
		}
	}

	@Override
	public void onControllerKeyUp(int device, int keyCode, ControllerKeyEvent keyEvent) {

	}

	/**
	 * Both services are switched off while the activity is not in the foreground; the null checks
	 * cover a payment service that was never registered.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mControllerService != null) {
			mControllerService.setEnable(false);
		}
		if(mPaymentService!=null){
			mPaymentService.setEnable(false);
		}
	}

	/**
	 * Re-enables both services on return to the foreground and reapplies the keep-screen-on flag
	 * on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mControllerService != null) {
			mControllerService.setEnable(true);
		}
		if (mPaymentService != null) {
			mPaymentService.setEnable(true);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Binds only when onCreate found a key; otherwise mPaymentService stays null and the lifecycle
	 * hooks skip it. The listener and logging are set before registerService so callbacks from
	 * registration reach this activity.
	 */
	protected void registerPaymentService() {
		if (paymentKey != null) {
			mPaymentService = (PaymentServiceApi)BrisatoPayment.getPaymentService();
			mPaymentService.setPaymentServiceListener(this);
			mPaymentService.setLogEnabled(true);
			mPaymentService.registerService(paymentKey, this);
		}
	}

	/**
	 * Releases the payment service first, then the controller service, each only if it was
	 * created.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPaymentService != null) {
			mPaymentService.unregisterService();
		}
		if (mControllerService != null) {
			mControllerService.unregister();
		}
	}
}
