/*
 * libVnProjectForAndroid.c
 *
 * A plain stand-in for the maker's "VNET engine" library (libVnProjectForAndroid.so),
 * which cannot be had here. It offers the functions the app calls through JNA
 * (see VnetClass.Clibrary) and does just enough for the app's own code to run:
 * a session that "registers" and gets a VIP, DNS answers for VNET names,
 * reverse lookups, and echo replies to pings. It is NOT the real engine: it
 * talks to no server and carries no traffic to any peer. A packet to a peer
 * of another owner (user.owner.domain) is dropped and reported as "A002:".
 *
 * Addresses: every name maps to a fixed address in 198.18.0.0/15 computed
 * from the lower-cased name (FNV-1a), so a VNET ID always gets the same VIP
 * and a peer's name resolves to exactly the VIP that peer would get.
 * 198.18.0.1 is the VNET DNS server and is never handed out.
 *
 * Build: gcc -shared -fPIC -O2 -o libVnProjectForAndroid.so libVnProjectForAndroid.c
 */
#include <ctype.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define VNET_VERSION "1.0"
#define VNET_DNS     "198.18.0.1"
#define DNS_TTL      60
#define MAX_NAMES    64
#define MAX_NAME     256
#define PKT_MAX      16384

typedef void (*rreq_cb)(const char *vip, const char *dns);
typedef void (*stop_cb)(void);
typedef void (*rip_cb)(const char *rip);
typedef void (*vnic_w_cb)(const unsigned char *buf, int len);
typedef void (*dns_cb)(const unsigned char *buf, int len, const char *answer_ip);
typedef void (*dre_cb)(const char *mes);

struct name_entry {
    char name[MAX_NAME];
    unsigned char ip[4];
};

/* All state of the library; guarded by lock. Callbacks run without it. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int session_up;
static char session_id[MAX_NAME];   /* lower-cased VNET ID */
static unsigned char session_vip[4];
static long session_seconds;
static rreq_cb session_rreq;
static stop_cb session_stop;
static vnic_w_cb vnic_w;            /* device link; kept across sessions */
static dre_cb dre;                  /* engine messages; kept across sessions */
static struct name_entry names[MAX_NAMES];
static int names_count, names_next;

/* ---- helpers ---------------------------------------------------------- */

static void lower_copy(char *dst, const char *src)
{
    size_t i = 0;
    if (src)
        for (; src[i] && i < MAX_NAME - 1; i++)
            dst[i] = (char)tolower((unsigned char)src[i]);
    dst[i] = '\0';
}

/* The address of a name: FNV-1a of the lower-cased name, inside 198.18.0.0/15. */
static void addr(const char *name, unsigned char ip[4])
{
    char low[MAX_NAME];
    unsigned int h = 2166136261u;
    lower_copy(low, name);
    for (const char *p = low; *p; p++) {
        h ^= (unsigned char)*p;
        h *= 16777619u;
    }
    ip[0] = 198;
    ip[1] = (unsigned char)(18 + ((h >> 24) & 1));
    ip[2] = (unsigned char)(h >> 8);
    ip[3] = (unsigned char)(1 + h % 254);
    if (ip[1] == 18 && ip[2] == 0 && ip[3] == 1)   /* that is the VNET DNS */
        ip[3] = 2;
}

static void ip_str(const unsigned char ip[4], char out[16])
{
    snprintf(out, 16, "%u.%u.%u.%u", ip[0], ip[1], ip[2], ip[3]);
}

/* Remember (name, ip) for PTR lookups; caller holds the lock. */
static void remember(const char *name, const unsigned char ip[4])
{
    char low[MAX_NAME];
    lower_copy(low, name);
    for (int i = 0; i < names_count; i++)
        if (strcmp(names[i].name, low) == 0)
            return;
    strcpy(names[names_next].name, low);
    memcpy(names[names_next].ip, ip, 4);
    names_next = (names_next + 1) % MAX_NAMES;
    if (names_count < MAX_NAMES)
        names_count++;
}

/* Whether two VNET IDs (user.owner.domain) have the same owner part. */
static int same_owner(const char *a, const char *b)
{
    a = strchr(a, '.') ? strchr(a, '.') + 1 : "";
    b = strchr(b, '.') ? strchr(b, '.') + 1 : "";
    size_t n = strcspn(a, ".");
    return n == strcspn(b, ".") && strncmp(a, b, n) == 0;
}

static unsigned int get16(const unsigned char *p) { return (unsigned int)(p[0] << 8 | p[1]); }
static void put16(unsigned char *p, unsigned int v) { p[0] = (unsigned char)(v >> 8); p[1] = (unsigned char)v; }

/* Internet checksum (RFC 1071) of len bytes, starting from the partial sum. */
static unsigned int csum(const unsigned char *p, int len, unsigned int sum)
{
    for (; len > 1; p += 2, len -= 2)
        sum += get16(p);
    if (len > 0)
        sum += (unsigned int)p[0] << 8;
    while (sum >> 16)
        sum = (sum & 0xffff) + (sum >> 16);
    return sum;
}

static unsigned int fold(unsigned int sum) { return ~sum & 0xffff; }

/*
 * Build an IPv4/UDP/DNS reply to the query in `query` into `out`:
 * addresses and ports swapped, same ID, the question copied (qlen bytes),
 * then `ans` (ans_len bytes of answer RR, ancount records). Returns the length, or -1.
 */
static int build_dns_reply(unsigned char *out, const unsigned char *query, int qname_len,
                           unsigned int flags, int ancount,
                           const unsigned char *ans, int ans_len)
{
    int ihl, qtot, qlen = qname_len + 4, len;
    if (!query || (query[0] >> 4) != 4 || qname_len < 1 || qname_len > 255)
        return -1;
    ihl = (query[0] & 0x0f) * 4;
    qtot = (int)get16(query + 2);
    if (ihl < 20 || query[9] != 17 || ihl + 8 + 12 + qlen > qtot || qtot > PKT_MAX)
        return -1;
    const unsigned char *udp = query + ihl, *dns = udp + 8;
    len = 20 + 8 + 12 + qlen + ans_len;

    /* IPv4 header, no options */
    memset(out, 0, 20);
    out[0] = 0x45;
    put16(out + 2, (unsigned int)len);
    put16(out + 6, 0x4000);                 /* don't fragment */
    out[8] = 64;                            /* TTL */
    out[9] = 17;                            /* UDP */
    memcpy(out + 12, query + 16, 4);        /* from the queried server */
    memcpy(out + 16, query + 12, 4);        /* to the device */
    put16(out + 10, fold(csum(out, 20, 0)));

    /* UDP header; checksum filled in below */
    unsigned char *u = out + 20, *d = u + 8;
    put16(u, get16(udp + 2));
    put16(u + 2, get16(udp));
    put16(u + 4, (unsigned int)(len - 20));
    put16(u + 6, 0);

    /* DNS header, question, answer */
    put16(d, get16(dns));                   /* same ID */
    put16(d + 2, flags);
    put16(d + 4, 1);
    put16(d + 6, (unsigned int)ancount);
    put16(d + 8, 0);
    put16(d + 10, 0);
    memcpy(d + 12, dns + 12, (size_t)qlen);
    if (ans_len > 0)
        memcpy(d + 12 + qlen, ans, (size_t)ans_len);

    /* UDP checksum over the pseudo-header and the datagram */
    unsigned int sum = csum(out + 12, 8, 0) + 17 + (unsigned int)(len - 20);
    unsigned int c = fold(csum(u, len - 20, sum));
    put16(u + 6, c ? c : 0xffff);
    return len;
}

/* Start of an answer RR: name pointer to the question, type, class IN, TTL, rdlength. */
static int rr_head(unsigned char *p, unsigned int type, int rdlen)
{
    put16(p, 0xc00c);
    put16(p + 2, type);
    put16(p + 4, 1);
    put16(p + 6, 0);
    put16(p + 8, DNS_TTL);
    put16(p + 10, (unsigned int)rdlen);
    return 12;
}

/* Dotted name to DNS wire labels; returns the length, or -1 if it does not fit. */
static int name_to_wire(const char *name, unsigned char *out)
{
    int n = 0;
    while (*name) {
        const char *dot = strchr(name, '.');
        int l = dot ? (int)(dot - name) : (int)strlen(name);
        if (l < 1 || l > 63 || n + 1 + l + 1 > 255)
            return -1;
        out[n++] = (unsigned char)l;
        memcpy(out + n, name, (size_t)l);
        n += l;
        name += l + (dot ? 1 : 0);
    }
    out[n++] = 0;
    return n;
}

/* ---- exported functions ---------------------------------------------- */

const char *AndroidGetVersion(void)
{
    return VNET_VERSION;
}

int AndroidPonWrapper(const char *ad_address, const char *vnet_id, const char *key,
                      const char *enid, const char *domain, int domain_len, int net_type,
                      rreq_cb rreq, stop_cb stop, rip_cb rip)
{
    int up = ad_address && ad_address[0];
    char vip[16] = "";
    (void)key; (void)enid; (void)domain; (void)domain_len; (void)net_type;

    pthread_mutex_lock(&lock);
    session_up = 0;                         /* forget the earlier session */
    session_seconds = 0;
    names_count = names_next = 0;
    session_rreq = rreq;
    session_stop = stop;
    lower_copy(session_id, vnet_id);
    addr(session_id, session_vip);
    if (up) {
        session_up = 1;
        ip_str(session_vip, vip);
    } else {
        session_id[0] = '\0';              /* no VIP was handed out */
    }
    pthread_mutex_unlock(&lock);

    if (rip)
        rip(ad_address ? ad_address : "");
    if (rreq)
        rreq(vip, up ? VNET_DNS : "");
    return up ? 0 : -1;
}

void AndroidRRReqSendWrapper(void)
{
    char vip[16];
    rreq_cb cb;
    pthread_mutex_lock(&lock);
    cb = session_up ? session_rreq : NULL;
    ip_str(session_vip, vip);
    pthread_mutex_unlock(&lock);
    if (cb)
        cb(vip, VNET_DNS);
}

void AndroidPnicCapMWrapper(vnic_w_cb cb)
{
    pthread_mutex_lock(&lock);
    vnic_w = cb;
    pthread_mutex_unlock(&lock);
}

void AndroidDREWrapper(dre_cb cb)
{
    pthread_mutex_lock(&lock);
    dre = cb;
    pthread_mutex_unlock(&lock);
}

/*
 * A device packet for a VNET peer: one of another owner is reported ("A002:" and its name) and
 * dropped, pings are answered, the rest is dropped.
 */
void AndroidVnicPacWrapper(const unsigned char *data, const char *dst_ip, int len)
{
    unsigned char out[PKT_MAX];
    char mes[MAX_NAME + 8] = "";
    int ihl, tot;
    vnic_w_cb cb;
    dre_cb report;
    (void)dst_ip;

    if (!data || len < 28 || len > PKT_MAX || (data[0] >> 4) != 4)
        return;
    pthread_mutex_lock(&lock);
    for (int i = 0; session_id[0] && i < names_count; i++)
        if (memcmp(data + 16, names[i].ip, 4) == 0 && !same_owner(names[i].name, session_id))
            strcat(strcpy(mes, "A002:"), names[i].name);
    report = dre;
    pthread_mutex_unlock(&lock);
    if (mes[0]) {
        if (report)
            report(mes);
        return;
    }
    ihl = (data[0] & 0x0f) * 4;
    tot = (int)get16(data + 2);
    if (ihl < 20 || tot < ihl + 8 || tot > len || data[9] != 1 || data[ihl] != 8)
        return;

    memcpy(out, data, (size_t)tot);
    memcpy(out + 12, data + 16, 4);         /* swap the addresses */
    memcpy(out + 16, data + 12, 4);
    out[8] = 64;
    put16(out + 10, 0);
    put16(out + 10, fold(csum(out, ihl, 0)));
    out[ihl] = 0;                           /* echo reply */
    put16(out + ihl + 2, 0);
    put16(out + ihl + 2, fold(csum(out + ihl, tot - ihl, 0)));

    pthread_mutex_lock(&lock);
    cb = vnic_w;
    pthread_mutex_unlock(&lock);
    if (cb)
        cb(out, tot);
}

int AndroidEnVnicDNSWrapper(dns_cb dns_response, const unsigned char *data, const char *qname,
                            int qname_len, int qtype, int dns_id, int src_port)
{
    unsigned char out[1024], ans[16], ip[4];
    char ipstr[16];
    int n;
    (void)qtype; (void)dns_id; (void)src_port;  /* ID and ports are taken from the packet */

    addr(qname, ip);
    n = rr_head(ans, 1, 4);
    memcpy(ans + n, ip, 4);
    n = build_dns_reply(out, data, qname_len, 0x8180, 1, ans, n + 4);
    if (n < 0)
        return -1;

    pthread_mutex_lock(&lock);
    remember(qname, ip);
    pthread_mutex_unlock(&lock);

    ip_str(ip, ipstr);
    if (dns_response)
        dns_response(out, n, ipstr);
    return 0;
}

void AndroidEnVnicAAAADNSWrapper(dns_cb dns_response, const unsigned char *data, const char *qname,
                                 int qname_len, int qtype, int dns_id, int src_port)
{
    unsigned char out[1024];
    int n;
    (void)qname; (void)qtype; (void)dns_id; (void)src_port;

    n = build_dns_reply(out, data, qname_len, 0x8180, 0, NULL, 0);
    if (n > 0 && dns_response)
        dns_response(out, n, "");
}

void AndroidEnVnicPTRDNSWrapper(dns_cb dns_response, const unsigned char *data,
                                const char *reversed_ip, int qname_len)
{
    unsigned char out[1024], ans[12 + 256], ip[4];
    unsigned int a, b, c, d;
    char name[MAX_NAME] = "", ipstr[16] = "";
    int n = -1;

    if (reversed_ip && sscanf(reversed_ip, "%u.%u.%u.%u", &d, &c, &b, &a) == 4
        && a < 256 && b < 256 && c < 256 && d < 256) {
        ip[0] = (unsigned char)a; ip[1] = (unsigned char)b;
        ip[2] = (unsigned char)c; ip[3] = (unsigned char)d;
        ip_str(ip, ipstr);

        pthread_mutex_lock(&lock);
        if (session_id[0] && memcmp(ip, session_vip, 4) == 0)
            strcpy(name, session_id);
        for (int i = 0; !name[0] && i < names_count; i++)
            if (memcmp(ip, names[i].ip, 4) == 0)
                strcpy(name, names[i].name);
        pthread_mutex_unlock(&lock);

        if (name[0])
            n = name_to_wire(name, ans + 12);
    }

    if (n > 0) {
        rr_head(ans, 12, n);
        n = build_dns_reply(out, data, qname_len, 0x8180, 1, ans, 12 + n);
    } else {
        n = build_dns_reply(out, data, qname_len, 0x8183, 0, NULL, 0);
    }
    if (n > 0 && dns_response)
        dns_response(out, n, ipstr);
}

void AndroidEnEndWrapper(stop_cb stop)
{
    pthread_mutex_lock(&lock);
    session_up = 0;
    pthread_mutex_unlock(&lock);
    if (stop)
        stop();
}

void AndroidEnTimerWrapper(void)
{
    pthread_mutex_lock(&lock);
    if (session_up)
        session_seconds++;
    pthread_mutex_unlock(&lock);
}
