/*
 * Stand-in for the Windows libraries that the server reaches through JNA: secur32.dll (GetUserNameExW, used by
 * WindowsUtils and by Secur32Util in DisServerImpl.getDisServerComputerDomain) and crypt32.dll
 * (CryptProtectData, used by RDPFileGenerator). dis-server.sh builds it with gcc where the server starts, as
 * native/libsecur32.so, libSecur32.so and libCrypt32.so, and points jna.library.path there.
 * The user is this process's user; the domain is USERDNSDOMAIN (NameDnsDomain, 12) or USERDOMAIN (the others),
 * as on Windows, else this machine's name (a workgroup). CryptProtectData wraps the data in a blob headed by
 * the DPAPI provider GUID, its bytes XOR-ed with a key drawn from the user's name (a stand-in, not DPAPI).
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <pwd.h>
#include <stdint.h>

typedef struct { unsigned int cbData; unsigned char *pbData; } DATA_BLOB;

static const char *user_name(void) {
    struct passwd *pw = getpwuid(getuid());
    return pw ? pw->pw_name : "user";
}

int GetUserNameExW(int format, uint16_t *buffer, unsigned int *size) { /* UTF-16, as JNA passes char[] */
    char host[256] = "WORKGROUP", name[600];
    const char *domain = getenv(format == 12 ? "USERDNSDOMAIN" : "USERDOMAIN");
    if (!domain) {
        gethostname(host, sizeof host - 1);
        domain = host;
    }
    int n = snprintf(name, sizeof name, "%s\\%s", domain, user_name());
    if ((unsigned int) n + 1 > *size) {
        *size = n + 1;
        return 0;
    }
    for (int i = 0; i <= n; i++) {
        buffer[i] = (unsigned char) name[i];
    }
    *size = n;
    return 1;
}

static const unsigned char provider[20] = {1, 0, 0, 0, 0xD0, 0x8C, 0x9D, 0xDF, 0x01, 0x15, 0xD1, 0x11, 0x8C, 0x7A,
                                           0x00, 0xC0, 0x4F, 0xC2, 0x97, 0xEB};

int CryptProtectData(DATA_BLOB *in, const void *description, DATA_BLOB *entropy, void *reserved, void *prompt,
                     unsigned int flags, DATA_BLOB *out) {
    const char *key = user_name();
    size_t k = strlen(key);
    out->cbData = sizeof provider + in->cbData;
    out->pbData = malloc(out->cbData);
    if (!out->pbData) {
        return 0;
    }
    memcpy(out->pbData, provider, sizeof provider);
    for (unsigned int i = 0; i < in->cbData; i++) {
        out->pbData[sizeof provider + i] = in->pbData[i] ^ (unsigned char) key[i % k];
    }
    return 1;
}
