package com.telvitra.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.telvitra.android.R;
import com.telvitra.android.rest.ErrorModel;

import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;

import retrofit2.HttpException;

public class ErrorUtils {

    /**
     * Runs the action when online, otherwise offers to try again.
     */
    public static void checkInternetConnection(Action action, Context context) {
        if (Utils.checkNetworkConnection(context)) {
            try {
                action.run();
            } catch (Exception e) {
                throw Exceptions.propagate(e);
            }
        } else {
            showErrorConnectionDialog(context, action);
        }
    }

    /**
     * Shows the no-connection dialog; its try again button checks the connection again.
     */
    public static void showErrorConnectionDialog(Context context, Action action) {
        new AlertDialog.Builder(context)
                .setTitle(changeFont(context.getString(R.string.no_connection), context, "fonts/HelveticaNeueMedium.ttf"))
                .setMessage(changeFont(context.getString(R.string.no_connection_text), context, "fonts/HelveticaNeueLight.ttf"))
                .setNegativeButton(changeFont(context.getString(R.string.cancel), context, "fonts/HelveticaNeueBd.ttf"), null)
                .setPositiveButton(changeFont(context.getString(R.string.try_again), context, "fonts/HelveticaNeueBd.ttf"),
                        (dialog, which) -> checkInternetConnection(action, context))
                .create()
                .show();
    }

    /**
     * Reads the server's {"code","message"} error body; any other failure gives a null code.
     * Never null. The body is peeked, so a throwable can be parsed again.
     */
    public static ErrorModel errorParser(Throwable throwable) {
        if (throwable instanceof HttpException) {
            try {
                String body = ((HttpException) throwable).response().errorBody().source().peek().readUtf8();
                ErrorModel model = new Gson().fromJson(body, ErrorModel.class);
                if (model != null) return model;
            } catch (Exception ignored) {
            }
        }
        return new ErrorModel(null);
    }

    /**
     * The app's text for an error code of a group: 1 sign up, 2 change password, 3 login,
     * 5 forgot password, 6 reset with PIN. Unknown or null codes get a general text.
     */
    public static String getErrorMessage(int group, String code, Context context) {
        int message;
        switch (group + ":" + code) {
            case "1:1":
                message = R.string.error_email_taken;
                break;
            case "1:2":
                message = R.string.error_empty_fields;
                break;
            case "1:9":
            case "2:5":
                message = R.string.error_passwords_differ;
                break;
            case "2:1":
                message = R.string.error_wrong_current_password;
                break;
            case "3:1":
                message = R.string.error_wrong_login;
                break;
            case "5:1":
                message = R.string.error_unknown_email;
                break;
            case "6:1":
                message = R.string.error_wrong_pin;
                break;
            default:
                message = R.string.error_general;
        }
        return context.getString(message);
    }

    /**
     * The text in the typeface of a font in assets, e.g. "fonts/HelveticaNeueBd.ttf".
     */
    public static SpannableStringBuilder changeFont(String text, Context context, String assetPath) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new MetricAffectingSpan() {
            @Override
            public void updateMeasureState(TextPaint paint) {
                paint.setTypeface(typeface);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setTypeface(typeface);
            }
        }, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
