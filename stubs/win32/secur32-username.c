/* Stand-in for Windows' secur32.dll GetUserNameExW, which JNA's Secur32Util.getUserNameEx calls (the server's own
 * domain in /cmd/getUserDomains). Built as libSecur32.so by dis-server.sh and found through -Djna.library.path.
 * It gives "DOMAIN\user" for NameSamCompatible (2) and NameDnsDomain (12): the domain is USERDNSDOMAIN (which
 * Windows sets for a domain log-on) or else this machine's name, the user is the one this process runs as. */
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <stdint.h>

int GetUserNameExW(int format, uint16_t *buffer /* WCHAR: UTF-16, as JNA passes a char[] */, unsigned int *size) {
    char domain[256] = "", name[512];
    if (format != 2 && format != 12) {
        return 0;
    }
    const char *dns = getenv("USERDNSDOMAIN");
    if (dns != NULL && *dns) {
        snprintf(domain, sizeof domain, "%s", dns);
    } else if (gethostname(domain, sizeof domain - 1) != 0) {
        return 0;
    }
    struct passwd *pw = getpwuid(geteuid());
    int n = snprintf(name, sizeof name, "%s\\%s", domain, pw != NULL ? pw->pw_name : "SYSTEM");
    if (n < 0 || (unsigned int) n + 1 > *size) {
        *size = n + 1;
        return 0;
    }
    for (int i = 0; i <= n; i++) {
        buffer[i] = (unsigned char) name[i];
    }
    *size = n;
    return 1;
}
