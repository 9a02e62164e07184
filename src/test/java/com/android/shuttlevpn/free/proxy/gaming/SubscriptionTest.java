/*
 * Checks Security's purchase-signature check end to end. A fresh RSA key pair signs a small
 * purchase JSON with SHA1withRSA, and its public key is passed through Security.generatePublicKey
 * in Base64 X.509 form. Security.verify must then accept only the untouched JSON with its real
 * signature, and reject an edited payload, an empty signature and a key that does not decode.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.shuttlevpn.free.proxy.gaming.util.Security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void onlyAGoodSignatureUnderARealKeyVerifies() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String json = "{\"productId\":\"shuttle_vpn_monthly\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        // NO_WRAP keeps the Base64 on a single line, so neither the signature nor the key string
        // carries line breaks.
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        PublicKey key = Security.generatePublicKey(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));

        assertTrue(Security.verify(key, json, signature));
        // Changing one word of the signed JSON must fail, even though the signature itself is
        // genuine.
        assertFalse(Security.verify(key, json.replace("monthly", "yearly"), signature));
        assertFalse(Security.verify(key, json, ""));

        // PremiumActivity's placeholder key decodes to nothing, so no purchase verifies with it.
        assertNull(Security.generatePublicKey("YOUR_IAB_PUBLIC_KEY"));
        assertFalse(Security.verify(Security.generatePublicKey("YOUR_IAB_PUBLIC_KEY"), json, signature));
    }
}
