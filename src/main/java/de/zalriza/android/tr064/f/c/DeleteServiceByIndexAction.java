/*
 * Deletes one service entry, addressed by its index, through the MyFritz-named service. The index
 * is validated and stored at construction, getArguments sends it as NewIndex, and delete performs
 * the request.
 */
package de.zalriza.android.tr064.f.c;

import de.zalriza.android.tr064.model.ArgumentChecks;
import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import de.zalriza.android.tr064.f.SoapArguments;
import java.io.IOException;

public class DeleteServiceByIndexAction extends MyFritzAction<Boolean> {

    /**
     * Index of the entry to delete, kept as a long so that the full unsigned 32-bit range fits.
     */
    private long index;

    public DeleteServiceByIndexAction(int configId, long index) {
        super(configId);
        // The range check runs in the constructor, before any request can be built with this
        // index.
        ArgumentChecks.checkUnsigned32(index, "index");
        this.index = index;
    }

    public Boolean delete() throws Tr064Exception, ServiceFaultException, IOException {
        String responseText = sendRequest();
        // The response carries no value to return, so it is only passed to checkResponse. The
        // method never returns false: it either returns true or ends with an exception.
        checkResponse(responseText);
        return true;
    }

    @Override
    public String getArguments() {
        return new SoapArguments().add("NewIndex", index).toString();
    }

    @Override
    public String getActionName() {
        return "DeleteServiceByIndex";
    }
}
