/*
 * Stand-in for the native licensing client libJS0LCC (the client of a licence server).
 * It ALWAYS REFUSES: no licence is ever granted, every authorisation check answers no,
 * every list comes back empty, and every status carries a non-zero WALicenserError code.
 *
 * Specification: /work/shared/specs/js0lcc.md (codes per call kind: section 3.2).
 * Stateless (no refs kept between calls), so thread-safe. Trace natives are silent no-ops.
 * If a JNI call fails, its exception is left pending and NULL is returned at once.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#include "com_lanvebex_licensing_wa_WALicenser.h"
#include "com_lanvebex_licensing_wa_WATracer.h"
#include "com_lanvebex_licensing_wa_trace_WATracer.h"
#include "com_lanvebex_licensing_authorizations_WACheckPackaging.h"

/* The stand-in ignores almost all of its inputs. */
#pragma GCC diagnostic ignored "-Wunused-parameter"

#define WA   "com/lanvebex/licensing/wa/"
#define AUTH "com/lanvebex/licensing/authorizations/"
#define STRING "java/lang/String"

/* Refusal codes, values of the WALicenserError constants of the same names. */
enum {
    E_WAL_NO_LICENSE                 = 0x1a000034,
    E_WAL_NO_LICENSE_TO_RELEASE      = 0x1a00003d,
    E_WAL_INVALID_SESSION_ID         = 0x1a000050,
    E_WAL_TRANSFER_NO_NAMED_USER_LIC = 0x1a000082,
    E_WAL_FAILED                     = 0x1a00ffff,
    E_WAL_UNKNOWN_PRODUCT            = 0x1b000005,
    E_WAL_NO_AUTHORIZING_PRD         = 0x1b000008,
    E_WAL_NO_AUTHORIZED_PRD          = 0x1b000009,
    E_WAL_NO_PREREQ_PRD              = 0x1b00000a
};

/* ---- helpers ------------------------------------------------------------------------------ */

/* new <cls>() through its public no-arg constructor. */
static jobject newObject(JNIEnv *env, const char *cls)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "()V");
    jobject obj = init ? (*env)->NewObject(env, c, init) : NULL;
    (*env)->DeleteLocalRef(env, c);
    return obj;
}

/* Calls the void method name/sig on obj; returns obj, or NULL if obj is NULL or the call failed. */
static jobject with(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    if (obj == NULL) return NULL;
    jclass c = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (mid == NULL) return NULL;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, mid, args);
    va_end(args);
    return (*env)->ExceptionCheck(env) ? NULL : obj;
}

/* Calls obj.setter(new <elemCls>[0]). */
static jobject withEmpty(JNIEnv *env, jobject obj, const char *setter, const char *elemCls)
{
    if (obj == NULL) return NULL;
    char sig[128];
    snprintf(sig, sizeof sig, "([L%s;)V", elemCls);
    jclass c = (*env)->FindClass(env, elemCls);
    if (c == NULL) return NULL;
    jobjectArray empty = (*env)->NewObjectArray(env, 0, c, NULL);
    (*env)->DeleteLocalRef(env, c);
    return empty ? with(env, obj, setter, sig, empty) : NULL;
}

/* new <cls>() with setRc(rc): WACheckStatus, WAProdStatus, WAProdListStatus and the WAStatus family. */
static jobject status(JNIEnv *env, const char *cls, jint rc)
{
    return with(env, newObject(env, cls), "setRc", "(I)V", rc);
}

/* A WAStatus subclass: rc set, invalidServers = String[0]. */
static jobject waStatus(JNIEnv *env, const char *cls, jint rc)
{
    return withEmpty(env, status(env, cls, rc), "setInvalidServers", STRING);
}

static jobject listStatus(JNIEnv *env)
{
    return withEmpty(env, waStatus(env, WA "WAListStatus", E_WAL_NO_LICENSE), "setLicenses", WA "WALicData");
}

static jobject usageStatus(JNIEnv *env)
{
    return withEmpty(env, waStatus(env, WA "WAUsageStatus", E_WAL_NO_LICENSE), "setUsages", WA "WAUsageData");
}

static jobject prodListStatus(JNIEnv *env, jint rc)
{
    return withEmpty(env, status(env, AUTH "WAProdListStatus", rc), "setProducts", AUTH "WAProdData");
}

/* WAReleaseStatus with rc, and setLicenseState(name, rc) for every non-null name in names. */
static jobject releaseStatus(JNIEnv *env, jint rc, jobjectArray names)
{
    jobject s = waStatus(env, WA "WAReleaseStatus", rc);
    jsize n = (s != NULL && names != NULL) ? (*env)->GetArrayLength(env, names) : 0;
    for (jsize i = 0; s != NULL && i < n; i++) {
        jobject name = (*env)->GetObjectArrayElement(env, names, i);
        if (name != NULL) {
            s = with(env, s, "setLicenseState", "(L" STRING ";I)V", name, rc);
            (*env)->DeleteLocalRef(env, name);
        }
    }
    return s;
}

/* String[] of "<licenseName>:<rc>", one per element of data (WARequestData[]) that names a
 * licence; null elements and null names are skipped. */
static jobjectArray failedLicenses(JNIEnv *env, jobjectArray data, jint rc)
{
    jclass strCls = (*env)->FindClass(env, STRING);
    jclass reqCls = strCls ? (*env)->FindClass(env, WA "WARequestData") : NULL;
    if (reqCls == NULL) return NULL;
    jmethodID getName = (*env)->GetMethodID(env, reqCls, "getLicenseName", "()L" STRING ";");
    jmethodID concat = getName ? (*env)->GetMethodID(env, strCls, "concat", "(L" STRING ";)L" STRING ";") : NULL;
    if (concat == NULL) return NULL;

    char buf[16];
    snprintf(buf, sizeof buf, ":%d", (int)rc);
    jstring suffix = (*env)->NewStringUTF(env, buf);
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    jobjectArray out = suffix ? (*env)->NewObjectArray(env, n, strCls, NULL) : NULL;
    jsize count = 0;
    for (jsize i = 0; out != NULL && i < n; i++) {
        jobject req = (*env)->GetObjectArrayElement(env, data, i);
        jobject name = req ? (*env)->CallObjectMethod(env, req, getName) : NULL;
        if ((*env)->ExceptionCheck(env)) return NULL;
        jobject entry = name ? (*env)->CallObjectMethod(env, name, concat, suffix) : NULL;
        if ((*env)->ExceptionCheck(env)) return NULL;
        if (entry != NULL) {
            (*env)->SetObjectArrayElement(env, out, count++, entry);
            (*env)->DeleteLocalRef(env, entry);
        }
        if (name != NULL) (*env)->DeleteLocalRef(env, name);
        if (req != NULL) (*env)->DeleteLocalRef(env, req);
    }
    if (out == NULL || count == n) return out;

    /* Some requests named no licence: trim with java.util.Arrays.copyOf (keeps String[]). */
    jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
    jmethodID copyOf = arrays ? (*env)->GetStaticMethodID(env, arrays, "copyOf",
                                    "([Ljava/lang/Object;I)[Ljava/lang/Object;") : NULL;
    jobject trimmed = copyOf ? (*env)->CallStaticObjectMethod(env, arrays, copyOf, out, count) : NULL;
    return (*env)->ExceptionCheck(env) ? NULL : trimmed;
}

/* WARequestStatus with rc, s3DRegistryURL = String[0] and failedLicenses as above. */
static jobject requestStatus(JNIEnv *env, jint rc, jobjectArray data)
{
    jobject s = withEmpty(env, waStatus(env, WA "WARequestStatus", rc), "set3DRegistryURL", STRING);
    jobjectArray failed = s ? failedLicenses(env, data, rc) : NULL;
    return failed ? with(env, s, "setFailedLicenses", "([L" STRING ";)V", failed) : NULL;
}

/* ---- com.lanvebex.licensing.wa.WALicenser (25 natives) ------------------------------------ */

#define WAL(ret, name) JNIEXPORT ret JNICALL Java_com_lanvebex_licensing_wa_WALicenser_##name

WAL(jbyteArray, BuildData0)(JNIEnv *env, jclass cls, jstring inputData)
{
    return NULL; /* the wrapper's own failure value */
}

WAL(jobject, release0)(JNIEnv *env, jclass cls, jstring duToken, jstring sessionId,
                       jobjectArray licenseNameList, jobjectArray instanceList)
{
    return releaseStatus(env, E_WAL_NO_LICENSE_TO_RELEASE, licenseNameList);
}

WAL(jobject, isLicenseReleasable0)(JNIEnv *env, jclass cls, jstring duToken, jstring sessionId,
                                   jobjectArray licenseNameList, jobjectArray instanceList)
{
    return releaseStatus(env, E_WAL_NO_LICENSE_TO_RELEASE, licenseNameList);
}

WAL(jobject, transferLicenses0)(JNIEnv *env, jclass cls, jstring duToken, jstring sessionId,
                                jstring sourceName, jstring targetName, jobjectArray licenseNameList)
{
    return releaseStatus(env, E_WAL_TRANSFER_NO_NAMED_USER_LIC, licenseNameList);
}

WAL(jobject, list0)(JNIEnv *env, jclass cls, jstring instanceId, jobjectArray servers,
                    jobjectArray products, jboolean withoutFilter)
{
    return listStatus(env);
}

WAL(jobject, listTokens0)(JNIEnv *env, jclass cls, jstring instanceId, jobjectArray servers,
                          jobjectArray products)
{
    return listStatus(env);
}

WAL(jobject, listStorage0)(JNIEnv *env, jclass cls, jobjectArray instanceIdList)
{
    return listStatus(env);
}

WAL(jobject, getUsage0)(JNIEnv *env, jclass cls, jstring instanceId, jobjectArray servers,
                        jobjectArray users, jobjectArray products, jboolean withoutFilter)
{
    return usageStatus(env);
}

WAL(void, cleanup0)(JNIEnv *env, jclass cls)
{
}

/* The constant name from WALicenserError.errorToString, or its fallback text: lowercase hex. */
WAL(jstring, getErrorMsg0)(JNIEnv *env, jclass cls, jint errorCode, jboolean getSDKOnly)
{
    jclass err = (*env)->FindClass(env, WA "WALicenserError");
    jmethodID toString = err ? (*env)->GetStaticMethodID(env, err, "errorToString", "(I)L" STRING ";") : NULL;
    jobject text = toString ? (*env)->CallStaticObjectMethod(env, err, toString, errorCode) : NULL;
    if (text != NULL && !(*env)->ExceptionCheck(env)) return text;

    (*env)->ExceptionClear(env);
    char hex[16];
    snprintf(hex, sizeof hex, "%x", (unsigned)errorCode);
    return (*env)->NewStringUTF(env, hex);
}

WAL(jobject, listForTenants0)(JNIEnv *env, jclass cls, jobjectArray instances, jobjectArray servers,
                              jobjectArray products, jobjectArray licenseModels)
{
    return listStatus(env);
}

WAL(jobject, listForTenantsFromFilter0)(JNIEnv *env, jclass cls, jobjectArray instances,
                                        jobjectArray servers, jobjectArray products,
                                        jobjectArray licenseModels, jobjectArray commercialTypes,
                                        jobjectArray pricingStructures)
{
    return listStatus(env);
}

WAL(jobject, getUsageForTenants0)(JNIEnv *env, jclass cls, jobjectArray instances, jobjectArray servers,
                                  jobjectArray users, jobjectArray products, jobjectArray licenseModels)
{
    return usageStatus(env);
}

WAL(jobject, getUsageForTenantsFromFilter0)(JNIEnv *env, jclass cls, jobjectArray instances,
                                            jobjectArray servers, jobjectArray users,
                                            jobjectArray products, jobjectArray licenseModels,
                                            jobjectArray commercialTypes, jobjectArray pricingStructures)
{
    return usageStatus(env);
}

WAL(jobject, check0)(JNIEnv *env, jclass cls, jstring orderNumber)
{
    jobject s = withEmpty(env, status(env, WA "WACheckStatus", E_WAL_NO_LICENSE), "setLicenseNames", STRING);
    jintArray none = s ? (*env)->NewIntArray(env, 0) : NULL;
    return none ? with(env, s, "setCheckStatus", "([I)V", none) : NULL;
}

WAL(jint, endSession0)(JNIEnv *env, jclass cls, jstring sessionId)
{
    return E_WAL_INVALID_SESSION_ID; /* no session is ever opened */
}

WAL(jobject, initSession0)(JNIEnv *env, jclass cls, jstring passport, jstring resendFlag, jobjectArray data)
{
    return requestStatus(env, E_WAL_NO_LICENSE, data);
}

WAL(jobject, set3DRegistryUrl0)(JNIEnv *env, jclass cls, jstring registry3DURL)
{
    return requestStatus(env, E_WAL_FAILED, NULL);
}

WAL(jobject, requestProducts0)(JNIEnv *env, jclass cls, jstring passport, jstring resendFlag, jobjectArray data)
{
    return requestStatus(env, E_WAL_NO_LICENSE, data);
}

WAL(jint, requestTokens0)(JNIEnv *env, jclass cls, jstring tenantId, jstring userName, jstring product,
                          jint tokenNbr, jboolean isNamed, jint model, jstring sessionId)
{
    return E_WAL_NO_LICENSE;
}

WAL(jint, releaseTokens0)(JNIEnv *env, jclass cls, jstring tenantId, jstring userName, jstring product,
                          jint tokenNbr, jstring sessionId)
{
    return E_WAL_NO_LICENSE_TO_RELEASE;
}

WAL(jint, requestCredits0)(JNIEnv *env, jclass cls, jstring tenantId, jstring userName, jstring product,
                           jint creditNbr, jstring sessionId)
{
    return E_WAL_NO_LICENSE;
}

WAL(jint, releaseCredits0)(JNIEnv *env, jclass cls, jstring tenantId, jstring userName, jstring product,
                           jint creditNbr, jstring sessionId, jboolean isReleaseAll)
{
    return E_WAL_NO_LICENSE_TO_RELEASE;
}

/* The available counts share their int with error codes, so the refusal is a count of 0. */
WAL(jint, getAvailableCreditNumber0)(JNIEnv *env, jclass cls, jstring tenantId, jstring sessionId)
{
    return 0;
}

WAL(jint, getAvailableTokenNumber0)(JNIEnv *env, jclass cls, jstring tenantId, jstring sessionId)
{
    return 0;
}

/* ---- com.lanvebex.licensing.authorizations.WACheckPackaging (9 natives) ------------------- */

#define PKG(ret, name) JNIEXPORT ret JNICALL Java_com_lanvebex_licensing_authorizations_WACheckPackaging_##name

PKG(jboolean, isProductAuthorized0)(JNIEnv *env, jclass cls, jstring name, jstring roleId)
{
    return JNI_FALSE;
}

PKG(jboolean, isFrameworkAuthorized0)(JNIEnv *env, jclass cls, jstring name, jstring roleId)
{
    return JNI_FALSE;
}

PKG(jboolean, isOptionAuthorized0)(JNIEnv *env, jclass cls, jstring name, jstring roleId)
{
    return JNI_FALSE;
}

PKG(jboolean, isWorkbenchAuthorized0)(JNIEnv *env, jclass cls, jstring name, jstring roleId)
{
    return JNI_FALSE;
}

/* product stays null */
PKG(jobject, getProductInfo0)(JNIEnv *env, jclass cls, jstring productName)
{
    return status(env, AUTH "WAProdStatus", E_WAL_UNKNOWN_PRODUCT);
}

PKG(jobject, getAuthorizingProductsList0)(JNIEnv *env, jclass cls, jstring productName)
{
    return prodListStatus(env, E_WAL_NO_AUTHORIZING_PRD);
}

PKG(jobject, getAuthorizedProductsList0)(JNIEnv *env, jclass cls, jstring productName)
{
    return prodListStatus(env, E_WAL_NO_AUTHORIZED_PRD);
}

PKG(jobject, getPrerequisiteProductsList0)(JNIEnv *env, jclass cls, jstring productName)
{
    return prodListStatus(env, E_WAL_NO_PREREQ_PRD);
}

PKG(jobject, getUserExperiencesList0)(JNIEnv *env, jclass cls)
{
    return prodListStatus(env, E_WAL_NO_AUTHORIZED_PRD);
}

/* ---- the two WATracer classes (wa and wa.trace, 4 natives each): silent no-ops ------------ */

#define TRACER(pkg)                                                                              \
    JNIEXPORT void JNICALL Java_com_lanvebex_licensing_##pkg##_WATracer_printWAJInfo0(           \
        JNIEnv *env, jclass cls, jstring message) {}                                             \
    JNIEXPORT void JNICALL Java_com_lanvebex_licensing_##pkg##_WATracer_printWAJError0(          \
        JNIEnv *env, jclass cls, jstring message) {}                                             \
    JNIEXPORT void JNICALL Java_com_lanvebex_licensing_##pkg##_WATracer_printWAJWarning0(        \
        JNIEnv *env, jclass cls, jstring message) {}                                             \
    JNIEXPORT void JNICALL Java_com_lanvebex_licensing_##pkg##_WATracer_cleanupWAJTrace0(        \
        JNIEnv *env, jclass cls) {}

TRACER(wa)
TRACER(wa_trace)
