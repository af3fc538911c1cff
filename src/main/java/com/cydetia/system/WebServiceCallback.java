/*
 * Adapts Retrofit's callback so that subclasses handle only successful responses. HTTP error codes
 * and transport failures become long toasts shown with the stored context.
 */
package com.cydetia.system;

import android.content.Context;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands a successful answer to onSuccess; an error answer or a failed call shows a short message.
 */
public abstract class WebServiceCallback<T> implements Callback<T> {

    private Context context;

    public WebServiceCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            // Any non-2xx code, such as 400 or 401, ends here, so onSuccess only ever receives
            // successful responses.
            Toast.makeText(context, context.getString(R.string.erro_servidor, response.code()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // This path covers calls that get no HTTP answer at all, for example when the server is
        // stopped.
        Toast.makeText(context, R.string.erro_conexao, Toast.LENGTH_LONG).show();
    }
}
