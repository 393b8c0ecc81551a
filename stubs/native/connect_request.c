/*
 * Stand-in for the outside native library behind SendConnectIpTerminals.encodeConnectRequestC
 * (the PCL service's terminal discovery); that library cannot be had, so this encodes the connect
 * request in a plain tag-length-value format of its own:
 *
 *   request  = 0x70 LEN children         (LEN: one byte, the total length of the children)
 *   children, each TAG LEN VALUE (LEN: one byte, 0..255), in this order:
 *     0x01  IP address   4 bytes, dotted order (the Java int holds the first octet in its low byte)
 *     0x02  name         nameLength bytes, as given (UTF-8)
 *     0x03  MAC address  macAddressLength bytes (6 for a MAC), as given
 *     0x04  SSL          1 byte, 0x01 when the TLS bridge is on, else 0x00
 *
 * The request is written to bEncodedRequest and its length to sizeOfEncodedRequest[0]. JNI_FALSE
 * when an argument is missing or too long, or the request does not fit the out buffer.
 */
#include <jni.h>
#include <string.h>

#define TAG_REQUEST 0x70
#define TAG_IP      0x01
#define TAG_NAME    0x02
#define TAG_MAC     0x03
#define TAG_SSL     0x04
#define MAX_LEN     255

/* Appends TAG LEN VALUE at buf[*pos]. Returns 0 when it would pass cap or len is too long. */
static int put_tlv(unsigned char *buf, int cap, int *pos, int tag, const unsigned char *value, int len)
{
    if (len < 0 || len > MAX_LEN || *pos + 2 + len > cap) {
        return 0;
    }
    buf[(*pos)++] = (unsigned char) tag;
    buf[(*pos)++] = (unsigned char) len;
    memcpy(buf + *pos, value, (size_t) len);
    *pos += len;
    return 1;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_SendConnectIpTerminals_encodeConnectRequestC(
        JNIEnv *env, jobject self, jint ipAddress, jbyteArray name, jint nameLength,
        jbyteArray macAddress, jint macAddressLength, jint ssl, jbyteArray bEncodedRequest,
        jintArray sizeOfEncodedRequest)
{
    unsigned char nameBytes[MAX_LEN];
    unsigned char macBytes[MAX_LEN];
    unsigned char ip[4];
    unsigned char sslFlag = (unsigned char) (ssl != 0);
    unsigned char out[2 + 4 * 2 + 4 + MAX_LEN + MAX_LEN + 1];
    int pos = 2;
    jint outCap;
    jint size;
    (void) self;

    if (name == NULL || macAddress == NULL || bEncodedRequest == NULL || sizeOfEncodedRequest == NULL
            || (*env)->GetArrayLength(env, sizeOfEncodedRequest) < 1
            || nameLength < 0 || nameLength > MAX_LEN || nameLength > (*env)->GetArrayLength(env, name)
            || macAddressLength < 0 || macAddressLength > MAX_LEN
            || macAddressLength > (*env)->GetArrayLength(env, macAddress)) {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, name, 0, nameLength, (jbyte *) nameBytes);
    (*env)->GetByteArrayRegion(env, macAddress, 0, macAddressLength, (jbyte *) macBytes);
    ip[0] = (unsigned char) (ipAddress & 0xFF);
    ip[1] = (unsigned char) ((ipAddress >> 8) & 0xFF);
    ip[2] = (unsigned char) ((ipAddress >> 16) & 0xFF);
    ip[3] = (unsigned char) ((ipAddress >> 24) & 0xFF);

    outCap = (*env)->GetArrayLength(env, bEncodedRequest);
    if (outCap > (jint) sizeof(out)) {
        outCap = (jint) sizeof(out);
    }
    if (!put_tlv(out, outCap, &pos, TAG_IP, ip, 4)
            || !put_tlv(out, outCap, &pos, TAG_NAME, nameBytes, nameLength)
            || !put_tlv(out, outCap, &pos, TAG_MAC, macBytes, macAddressLength)
            || !put_tlv(out, outCap, &pos, TAG_SSL, &sslFlag, 1)
            || pos - 2 > MAX_LEN) {
        return JNI_FALSE;
    }
    out[0] = TAG_REQUEST;
    out[1] = (unsigned char) (pos - 2);

    size = pos;
    (*env)->SetByteArrayRegion(env, bEncodedRequest, 0, size, (const jbyte *) out);
    (*env)->SetIntArrayRegion(env, sizeOfEncodedRequest, 0, 1, &size);
    return JNI_TRUE;
}
