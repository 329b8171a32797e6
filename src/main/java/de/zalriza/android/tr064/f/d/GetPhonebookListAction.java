/*
 * Lists the phonebooks the service reports: it reads the NewPhonebookList field and splits it on
 * commas into a String array.
 */
package de.zalriza.android.tr064.f.d;

import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import java.io.IOException;

public class GetPhonebookListAction extends ContactAction<String[]> {

    public GetPhonebookListAction(int configId) {
        super(configId);
    }

    public String[] getPhonebookList() throws Tr064Exception, ServiceFaultException, IOException {
        String responseText = sendRequest();
        String phonebooks = getString("NewPhonebookList", responseText);
        // String.split drops trailing empty parts. "0,1,2" becomes ["0","1","2"], and an empty
        // field becomes one empty string, not an empty array.
        return phonebooks.split(",");
    }

    @Override
    public String getActionName() {
        return "GetPhonebookList";
    }
}
