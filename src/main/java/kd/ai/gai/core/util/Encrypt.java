/*
 * Encrypts a prompt's text with AES-GCM under a key derived from the prompt's id and creation
 * time, so the key can be recomputed from those two values. The public encrypt validates the
 * prompt, derives the key, encrypts the UTF-8 bytes with a fresh random IV, then hex-encodes the
 * IV-plus-ciphertext bytes and passes the result through the platform's Encrypters.encode. The
 * Bouncy Castle provider is registered in the static initializer, which has to run before the
 * cipher lookup by the "BC" provider name.
 */
package kd.ai.gai.core.util;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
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

public class Encrypt {

    // 打印错误日志的logger对象
    private static final Log log;

    /**
     * ERR_CODE marks invalid input, and ERR_CODE2 marks a failure inside the cipher step.
     */
    private static final String ERR_CODE = "gai.encrypt.000001";
    private static final String ERR_CODE2 = "gai.encrypt.000002";

    /*
	 * Add the Bouncy Castle provider to the list of security providers
	 * 初始化一些必要的参数
     */
    static {
        Security.addProvider(new BouncyCastleProvider());
        log = LogFactory.getLog(Encrypt.class);
    }

    private Encrypt() {
    }

    public static String encrypt(Prompt prompt) {
        checkParameter(prompt);
        Key key = genKey(prompt);
        byte[] encryptedData;
        try {
            encryptedData = encrypt(key, prompt.getPrompt().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.error(e);
            // Any crypto exception is logged and rethrown as a business exception carrying its
            // message.
            throw new KDBizException(new ErrorCode(ERR_CODE2, e.getMessage()));
        }
        return Encrypters.encode(HexUtils.toHex(encryptedData));
    }

    private static void checkParameter(Prompt prompt) {
        if (prompt == null) {
            throw new KDBizException(new ErrorCode(ERR_CODE, "prompt parameter is null"));
        }
        // An id of 0 counts as missing, since the id is a primitive and forms part of the key.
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

    private static Key genKey(Prompt prompt) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String createTimeStr = prompt.getCreateTime() == null ? "null" : simpleDateFormat.format(prompt.getCreateTime());

        // The key source is "<id>-<yyyyMMddHHmmss>", for example id 42 gives "42-" followed by
        // fourteen time digits; the time is formatted in the JVM default time zone, so the key
        // depends on that zone.
        String keySource = String.format("%s-%s",prompt.getId(),createTimeStr);
        //根据提示词ID和创建时间hash，生成aes密钥
        byte[] data = Hashing.sha512().hashString(keySource, StandardCharsets.UTF_8).asBytes();
        // SHA-512 yields 64 bytes, and the first 32 become a 256-bit AES key.
        byte[] aesKeyBytes = new byte[32];
        System.arraycopy( data, 0, aesKeyBytes, 0, aesKeyBytes.length);

        return new SecretKeySpec(aesKeyBytes, "AES");
    }

    /**
     * 使用 AES/GCM 加密，返回随机 IV 与密文拼接后的字节数组
     *
     * @param key            AES密钥
     * @param clearTextInput 待加密的明文
     * @return IV + 密文
     */
    private static byte[] encrypt(Key key, byte[] clearTextInput) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException {

        SecureRandom random = SecureRandom.getInstanceStrong();
        // A new 16-byte IV is drawn on each call from the strong SecureRandom instance, which may
        // block while it gathers entropy.
        byte[] iv = random.generateSeed(16);
        // The 128 here is the authentication tag length in bits, not the IV size.
        GCMParameterSpec ivParameterSpec = new GCMParameterSpec(128,iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
        // In GCM the output is the ciphertext followed by the 16-byte tag, so data is 16 bytes
        // longer than the input.
        byte[] data = cipher.doFinal(clearTextInput);

        // The layout is IV first, then ciphertext, so decryption must read the first 16 bytes as
        // the IV.
        byte[] result = new byte[iv.length + data.length];
        System.arraycopy(iv,0,result, 0,iv.length);
        System.arraycopy(data,0,result,iv.length,data.length);

        return result;
    }





}
