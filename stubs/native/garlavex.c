/* Stand-in for the native library garlavex (the JNI side of VaptPolicy and MemoryShareHelper): shared memory is real (memfd, mmap), the per-pid kernel perf monitor is a no-op. */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <sys/mman.h>
#include <unistd.h>

#define MAX_REGIONS 16
#define MAX_SLOTS 64
#define REGION_SIZE 4096

/* One shared region per game pid. */
struct region {
    int pid;
    int fd;
    char *base;
};

/* One data slot as MemoryDataConfigHelper lays it out: id, byte offset, byte length. */
struct slot {
    int key;
    int start;
    int length;
};

static struct region regions[MAX_REGIONS];
static int region_count;
static struct slot slots[MAX_SLOTS];
static int slot_count;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The data ids each write fills, in the order of its arguments after the pid. */
static const int perf_keys[] = {10001, 10002, 10003, 10101, 10102, 10103, 10201, 10202, 10203};
static const int battery_keys[] = {10301, 10302, 10303};
static const int thermal_keys[] = {10411, 10412, 10413, 10414, 10416};

static struct region *find_region(int pid) {
    for (int i = 0; i < region_count; i++) {
        if (regions[i].pid == pid) {
            return &regions[i];
        }
    }
    return NULL;
}

/* Writes the values at their slots' offsets; ids without an attached slot are skipped. */
static int write_values(int pid, const int *keys, const int *values, int count) {
    int ret = -1;
    pthread_mutex_lock(&lock);
    struct region *r = find_region(pid);
    if (r != NULL) {
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < slot_count; j++) {
                if (slots[j].key == keys[i] && slots[j].length == (int) sizeof(int)
                        && slots[j].start >= 0 && slots[j].start + slots[j].length <= REGION_SIZE) {
                    memcpy(r->base + slots[j].start, &values[i], sizeof(int));
                }
            }
        }
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_vivo_garlavex_gamesdk_vapt_MemoryShareHelper_createSharedMemory(
        JNIEnv *env, jobject thiz, jstring name, jint pid) {
    int fd = -1;
    const char *cname = name != NULL ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    pthread_mutex_lock(&lock);
    struct region *r = find_region(pid);
    if (r != NULL) {
        fd = r->fd;
    } else if (region_count < MAX_REGIONS) {
        fd = memfd_create(cname != NULL ? cname : "garlavex", MFD_CLOEXEC);
        if (fd >= 0 && ftruncate(fd, REGION_SIZE) == 0) {
            void *base = mmap(NULL, REGION_SIZE, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
            if (base != MAP_FAILED) {
                regions[region_count].pid = pid;
                regions[region_count].fd = fd;
                regions[region_count].base = base;
                region_count++;
            } else {
                close(fd);
                fd = -1;
            }
        } else if (fd >= 0) {
            close(fd);
            fd = -1;
        }
    }
    pthread_mutex_unlock(&lock);
    if (cname != NULL) {
        (*env)->ReleaseStringUTFChars(env, name, cname);
    }
    return fd;
}

JNIEXPORT void JNICALL Java_com_vivo_garlavex_gamesdk_vapt_MemoryShareHelper_destroySharedMemory(
        JNIEnv *env, jobject thiz, jint pid) {
    pthread_mutex_lock(&lock);
    struct region *r = find_region(pid);
    if (r != NULL) {
        munmap(r->base, REGION_SIZE);
        close(r->fd);
        *r = regions[--region_count];
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_vivo_garlavex_gamesdk_vapt_MemoryShareHelper_getSharedMemoryFd(
        JNIEnv *env, jobject thiz, jint pid) {
    pthread_mutex_lock(&lock);
    struct region *r = find_region(pid);
    int fd = r != NULL ? r->fd : -1;
    pthread_mutex_unlock(&lock);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_vivo_garlavex_gamesdk_vapt_MemoryShareHelper_writePerfDataSimple(
        JNIEnv *env, jobject thiz, jint pid, jint b, jint c, jint d, jint e, jint f, jint g, jint h,
        jint i, jint j) {
    const int values[] = {b, c, d, e, f, g, h, i, j};
    return write_values(pid, perf_keys, values, 9);
}

JNIEXPORT jint JNICALL Java_com_vivo_garlavex_gamesdk_vapt_MemoryShareHelper_writeBatteryDataSimple(
        JNIEnv *env, jobject thiz, jint pid, jint b, jint c, jint d) {
    const int values[] = {b, c, d};
    return write_values(pid, battery_keys, values, 3);
}

JNIEXPORT jint JNICALL Java_com_vivo_garlavex_gamesdk_vapt_MemoryShareHelper_writeThermalDataSimple(
        JNIEnv *env, jobject thiz, jint pid, jint b, jint c, jint d, jint e, jint f) {
    const int values[] = {b, c, d, e, f};
    return write_values(pid, thermal_keys, values, 5);
}

/* Arguments as MemoryDataConfigHelper passes them: id, name, type, start, length, maximum, minimum. */
JNIEXPORT void JNICALL Java_com_vivo_garlavex_gamesdk_vapt_MemoryShareHelper_attachSharedMemoryConfigOneByOne(
        JNIEnv *env, jobject thiz, jint key, jstring name, jstring type, jint start, jint length,
        jint maximum, jint minimum) {
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < slot_count && slots[i].key != key) {
        i++;
    }
    if (i < MAX_SLOTS) {
        slots[i].key = key;
        slots[i].start = start;
        slots[i].length = length;
        if (i == slot_count) {
            slot_count++;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_vivo_garlavex_gamesdk_vapt_VaptPolicy_startPerfMonitor(
        JNIEnv *env, jobject thiz, jint pid, jint period) {
}

JNIEXPORT void JNICALL Java_com_vivo_garlavex_gamesdk_vapt_VaptPolicy_stopPerfMonitor(
        JNIEnv *env, jobject thiz, jint pid) {
}
