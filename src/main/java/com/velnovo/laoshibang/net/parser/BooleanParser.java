/*
 * Reports success for a call whose body carries no payload. It returns true when getError finds no
 * error, throws RemoteException otherwise, and never returns false.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import org.json.JSONException;

public class BooleanParser extends BaseParser<Boolean> {

    @Override
    public Boolean parse(String response) throws RemoteException, JSONException {
        ResponseError error = getError(response);
        if (error.hasError()) {
            throw new RemoteException(error);
        }
        return true;
    }

}
