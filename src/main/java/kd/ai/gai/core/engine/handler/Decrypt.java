/*
 * Turns an encrypted prompt back into plain text in place. decrypt leaves a prompt that is not
 * encrypted untouched apart from clearing the encrypt flag. Otherwise it validates the prompt,
 * decodes the stored string to hex text and then to bytes, derives an AES key from the prompt's id
 * and creation time, and runs AES-GCM through the BouncyCastle provider. The encrypt flag is set
 * only after the plain text has been written back.
 */
package kd.ai.gai.core.engine.handler;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.text.SimpleDateFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HexUtils;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 解密提示词密文
 */
class Decrypt {

    private static final Log log = LogFactory.getLog(Decrypt.class);

    private static final String ERR_CODE = "gai.decrypt.000001";
    private static final String ERR_CODE2 = "gai.decrypt.000002";

    static {
        // Registers BouncyCastle when the class loads, so the lookup by provider name BC in
        // doDecrypt can succeed.
        Security.addProvider(new BouncyCastleProvider());
    }

    private Decrypt() {
    }

    static void decrypt(Prompt prompt) {
        // The flag is cleared first, so an early return or a thrown failure leaves the prompt
        // marked as not encrypted.
        prompt.setEncrypt(false);
        if (prompt.getPrompt() == null || !Encrypters.isEncrypted(prompt.getPrompt())) {
            return;
        }
        checkParameter(prompt);
        byte[] decryptData = HexUtils.fromHex(Encrypters.decode(prompt.getPrompt()));

        Key key = genKey(prompt);
        byte[] data;
        try {
            // Any decryption failure, such as a wrong key or a failed GCM tag check, is logged and
            // rethrown as a business exception with the second error code.
            data = doDecrypt(key, decryptData);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(new ErrorCode(ERR_CODE2, e.getMessage()));
        }
        prompt.setPrompt(new String(data, StandardCharsets.UTF_8));
        prompt.setEncrypt(true);
    }

    /**
     * 校验参数
     */
    private static void checkParameter(Prompt prompt) {
        if (prompt == null) {
            throw new KDBizException(new ErrorCode(ERR_CODE, "prompt parameter is null"));
        }
        if (prompt.getId() == 0) {
            throw new KDBizException(new ErrorCode(ERR_CODE, "prompt.id parameter is null"));
        }
        if (prompt.getCreateTime() == null) {
            throw new KDBizException(new ErrorCode(ERR_CODE, "prompt.createTime parameter is null"));

        }
        if (prompt.getPrompt() == null) {
            throw new KDBizException(new ErrorCode(ERR_CODE, "prompt.Prompt parameter is null"));

        }
    }

    /**
     * 生成密钥
     */
    private static Key genKey(Prompt prompt) {
        // The key source is the id and the creation time formatted as 14 digits, joined by a
        // hyphen; for id 42 it is 42- followed by those digits. Its SHA-512 digest is 64 bytes,
        // and the first 32 become a 256-bit AES key.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String createTimeStr = prompt.getCreateTime() == null ? "null" : simpleDateFormat.format(prompt.getCreateTime());
        String keySource = String.format("%s-%s", prompt.getId(), createTimeStr);
        byte[] digest = Hashing.sha512().hashString(keySource, StandardCharsets.UTF_8).asBytes();
        byte[] aesKeyBytes = new byte[32];
        System.arraycopy(digest, 0, aesKeyBytes, 0, aesKeyBytes.length);
        return new SecretKeySpec(aesKeyBytes, "AES");
    }

    private static byte[] doDecrypt(Key key, byte[] encryptData)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, BadPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException, NoSuchProviderException {

        // The payload layout is a 16-byte IV followed by ciphertext with a 128-bit GCM tag. Input
        // shorter than 16 bytes gives a negative array size, which the catch in decrypt turns into
        // the second error code.
        byte[] iv = new byte[16];
        byte[] encodeData = new byte[encryptData.length - 16];
        System.arraycopy(encryptData, 0, iv, 0, 16);
        System.arraycopy(encryptData, 16, encodeData, 0, encodeData.length);

        GCMParameterSpec ivParameterSpec = new GCMParameterSpec(128, iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
        return cipher.doFinal(encodeData);
    }
}
