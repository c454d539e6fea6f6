package com.beldero.paymentgateway;

/** Turns stored credential text into ciphertext and back. */
interface CredentialCipher {
    String encrypt(String plaintext) throws CredentialCryptoException;

    String decrypt(String ciphertext) throws CredentialCryptoException;
}
