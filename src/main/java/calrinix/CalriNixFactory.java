/*
 * Picks a CalriNix implementation: a stub holding noServiceProviderInstalled when IdentityFacade
 * reports no service, otherwise the client that binds to the service.
 */
package calrinix;

import android.content.Context;

import java.security.InvalidParameterException;

import app.identity.IdentityFacade;
import app.model.ErrorCode;

public final class CalriNixFactory {
    public static CalriNix create(Context context) {
        if (context != null) {
            return !IdentityFacade.isServiceAvailable(context) ? new StubCalriNix(ErrorCode.noServiceProviderInstalled) : new MdaServiceClient(context);
        }
        throw new InvalidParameterException("context parameter is null");
    }
}
