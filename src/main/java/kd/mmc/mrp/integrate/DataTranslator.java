/*
 * Converts a Serializable object to a Base64 string through Java object serialization, and back.
 * Both directions log any failure and rethrow it as a KDBizException carrying the message and
 * stack trace, so callers handle a single exception type.
 */
package kd.mmc.mrp.integrate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

import org.apache.log4j.Logger;

public class DataTranslator {
    private static final Logger logger = Logger.getLogger(DataTranslator.class);

    /**
     * The writer is flushed before the buffer is read, so bytes still held in the writer's buffer
     * are included in the encoded string.
     */
    public String serialize(Serializable obj) {
        try (
                // 创建字节输出流，用于装载序列化数据
                ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
                // 创建对象输出流，并指定数据输出类型
                ObjectOutputStream objWriter = new ObjectOutputStream(outBuffer);
        ) {
            // 写入序列化字节码至对应输出流
            objWriter.writeObject(obj);
            // 刷新对象输出流缓冲
            objWriter.flush();
            // 将序列化数据以Base64返回
            return Base64.getEncoder().encodeToString(outBuffer.toByteArray());
        } catch (Throwable ex) {
            logger.error("mrprunner-exception", ex);
            throw new KDBizException(new ErrorCode(
                    "MRP_SERIALIZER_FAILED", "error msg: %s"),
                    ex.getMessage(),
                    ex.getStackTrace());
        }
    }

    /**
     * Input that is not valid Base64, bytes that do not hold a serialized object, or an object not
     * of type clazz all end in the same CREATE_DESERIALIZER_FAILED exception.
     */
    public <T> T deserialize(String data, Class<T> clazz) {
        try (
                // 创建字节输入流，并装载序列化数据
                ByteArrayInputStream inBuffer = new ByteArrayInputStream(Base64.getDecoder().decode(data));
                // 创建对象输入流，并指定数据类型
                ObjectInputStream objReader = new ObjectInputStream(inBuffer);
        ) {
            // 读字节码，转换成指定对象
            return clazz.cast(objReader.readObject());
        } catch (Throwable ex) {
            logger.error("mrprunner-exception", ex);
            throw new KDBizException(new ErrorCode(
                    "CREATE_DESERIALIZER_FAILED",  "error msg: %s"),
                    ex.getMessage(),
                    ex.getStackTrace());
        }
    }
}
