/*
 * Stand-in for the RedisJSON module, for tests and the README's example on Debian's redis-server.
 * It is not the real module: it serves only the commands this project sends (JSON.SET, JSON.MERGE,
 * JSON.DEL), keeps each document as the key's plain string value (so GET shows it) and registers
 * as module "ReJSON" version 20600, the first version with JSON.MERGE.
 *
 * Paths: "$" is the whole document; deeper paths are "$" followed by ["name"] segments (\" and \\
 * escaped inside) or .name segments, naming object members.
 *
 * Build: gcc -shared -fPIC -o redisjson.so redisjson.c -lcjson
 * Load:  redis-server --loadmodule ./redisjson.so
 */
#include <stdlib.h>
#include <string.h>
#include <cjson/cJSON.h>

typedef struct RedisModuleCtx RedisModuleCtx;
typedef struct RedisModuleKey RedisModuleKey;
typedef struct RedisModuleString RedisModuleString;
typedef int (*RedisModuleCmdFunc)(RedisModuleCtx *ctx, RedisModuleString **argv, int argc);

#define REDISMODULE_OK 0
#define REDISMODULE_ERR 1
#define REDISMODULE_APIVER_1 1
#define REDISMODULE_READ 1
#define REDISMODULE_WRITE 2
#define REDISMODULE_KEYTYPE_EMPTY 0
#define REDISMODULE_KEYTYPE_STRING 1
#define WRONGTYPE "WRONGTYPE Operation against a key holding the wrong kind of value"

static int (*RedisModule_SetModuleAttribs)(RedisModuleCtx *, const char *, int, int);
static int (*RedisModule_CreateCommand)(RedisModuleCtx *, const char *, RedisModuleCmdFunc, const char *, int, int, int);
static void *(*RedisModule_OpenKey)(RedisModuleCtx *, RedisModuleString *, int);
static void (*RedisModule_CloseKey)(RedisModuleKey *);
static int (*RedisModule_KeyType)(RedisModuleKey *);
static int (*RedisModule_DeleteKey)(RedisModuleKey *);
static char *(*RedisModule_StringDMA)(RedisModuleKey *, size_t *, int);
static int (*RedisModule_StringSet)(RedisModuleKey *, RedisModuleString *);
static const char *(*RedisModule_StringPtrLen)(const RedisModuleString *, size_t *);
static RedisModuleString *(*RedisModule_CreateString)(RedisModuleCtx *, const char *, size_t);
static void (*RedisModule_FreeString)(RedisModuleCtx *, RedisModuleString *);
static int (*RedisModule_ReplyWithSimpleString)(RedisModuleCtx *, const char *);
static int (*RedisModule_ReplyWithError)(RedisModuleCtx *, const char *);
static int (*RedisModule_ReplyWithLongLong)(RedisModuleCtx *, long long);
static int (*RedisModule_ReplyWithNull)(RedisModuleCtx *);
static int (*RedisModule_WrongArity)(RedisModuleCtx *);
static int (*RedisModule_ReplicateVerbatim)(RedisModuleCtx *);

/* A parsed path: its member names, root first. */
typedef struct {
    char **names;
    int count;
} Path;

static void free_path(Path *path) {
    for (int i = 0; i < path->count; i++) free(path->names[i]);
    free(path->names);
}

static char *copy_text(const char *start, size_t len) {
    char *s = malloc(len + 1);
    memcpy(s, start, len);
    s[len] = '\0';
    return s;
}

/* Returns 0 on success, -1 on a malformed path. */
static int parse_path(const char *p, size_t len, Path *path) {
    const char *end = p + len;
    path->names = NULL;
    path->count = 0;
    if (len == 0 || *p != '$') return -1;
    p++;
    while (p < end) {
        char *name;
        if (*p == '.') {
            const char *start = ++p;
            while (p < end && *p != '.' && *p != '[') p++;
            if (p == start) return -1;
            name = copy_text(start, p - start);
        } else if (*p == '[' && p + 1 < end && p[1] == '"') {
            p += 2;
            name = malloc(end - p + 1);
            size_t n = 0;
            while (p < end && *p != '"') {
                if (*p == '\\' && p + 1 < end) p++;
                name[n++] = *p++;
            }
            name[n] = '\0';
            if (p + 1 >= end || p[1] != ']') {
                free(name);
                return -1;
            }
            p += 2;
        } else {
            return -1;
        }
        path->names = realloc(path->names, sizeof(char *) * (path->count + 1));
        path->names[path->count++] = name;
    }
    return 0;
}

/* The object holding the last path member, or NULL when a member before it is missing. */
static cJSON *find_parent(cJSON *doc, Path *path) {
    cJSON *node = doc;
    for (int i = 0; i < path->count - 1 && node; i++) {
        node = cJSON_IsObject(node) ? cJSON_GetObjectItemCaseSensitive(node, path->names[i]) : NULL;
    }
    return cJSON_IsObject(node) ? node : NULL;
}

/* RFC 7396: applies patch to target (which it takes over) and returns the result. */
static cJSON *merge_patch(cJSON *target, const cJSON *patch) {
    if (!cJSON_IsObject(patch)) {
        cJSON_Delete(target);
        return cJSON_Duplicate(patch, 1);
    }
    if (!cJSON_IsObject(target)) {
        cJSON_Delete(target);
        target = cJSON_CreateObject();
    }
    for (const cJSON *member = patch->child; member; member = member->next) {
        cJSON *old = cJSON_DetachItemFromObjectCaseSensitive(target, member->string);
        if (cJSON_IsNull(member)) {
            cJSON_Delete(old);
        } else {
            cJSON_AddItemToObject(target, member->string, merge_patch(old, member));
        }
    }
    return target;
}

static void put_member(cJSON *parent, const char *name, cJSON *value) {
    if (cJSON_GetObjectItemCaseSensitive(parent, name)) {
        cJSON_ReplaceItemInObjectCaseSensitive(parent, name, value);
    } else {
        cJSON_AddItemToObject(parent, name, value);
    }
}

static void store(RedisModuleCtx *ctx, RedisModuleKey *key, cJSON *doc) {
    char *text = cJSON_PrintUnformatted(doc);
    RedisModuleString *value = RedisModule_CreateString(ctx, text, strlen(text));
    RedisModule_StringSet(key, value);
    RedisModule_FreeString(ctx, value);
    free(text);
}

/* Opens the key and reads its document; replies with an error and returns NULL on failure. */
static RedisModuleKey *open_document(RedisModuleCtx *ctx, RedisModuleString *name, cJSON **doc) {
    RedisModuleKey *key = RedisModule_OpenKey(ctx, name, REDISMODULE_READ | REDISMODULE_WRITE);
    int type = RedisModule_KeyType(key);
    *doc = NULL;
    if (type == REDISMODULE_KEYTYPE_EMPTY) return key;
    if (type == REDISMODULE_KEYTYPE_STRING) {
        size_t len;
        char *text = RedisModule_StringDMA(key, &len, REDISMODULE_READ);
        *doc = cJSON_ParseWithLength(text, len);
        if (*doc) return key;
    }
    RedisModule_CloseKey(key);
    RedisModule_ReplyWithError(ctx, WRONGTYPE);
    return NULL;
}

/* JSON.SET and JSON.MERGE. */
static int write_command(RedisModuleCtx *ctx, RedisModuleString **argv, int argc, int merge) {
    int nx = 0;
    if (merge ? argc != 4 : (argc != 4 && argc != 5)) return RedisModule_WrongArity(ctx);
    if (argc == 5) {
        const char *option = RedisModule_StringPtrLen(argv[4], NULL);
        if (strcasecmp(option, "NX") != 0) return RedisModule_ReplyWithError(ctx, "ERR syntax error");
        nx = 1;
    }
    size_t len;
    const char *text = RedisModule_StringPtrLen(argv[2], &len);
    Path path;
    if (parse_path(text, len, &path) != 0) {
        free_path(&path);
        return RedisModule_ReplyWithError(ctx, "ERR invalid JSON path");
    }
    text = RedisModule_StringPtrLen(argv[3], &len);
    cJSON *value = cJSON_ParseWithLength(text, len);
    if (!value) {
        free_path(&path);
        return RedisModule_ReplyWithError(ctx, "ERR expected a JSON value");
    }
    cJSON *doc;
    RedisModuleKey *key = open_document(ctx, argv[1], &doc);
    if (!key) {
        cJSON_Delete(value);
        free_path(&path);
        return REDISMODULE_OK;
    }
    int written = 1;
    if (path.count == 0) {
        if (nx && doc) {
            written = 0;
        } else if (merge) {
            doc = merge_patch(doc, value);
        } else {
            cJSON_Delete(doc);
            doc = cJSON_Duplicate(value, 1);
        }
    } else if (!doc) {
        RedisModule_CloseKey(key);
        cJSON_Delete(value);
        free_path(&path);
        return RedisModule_ReplyWithError(ctx, "ERR new objects must be created at the root");
    } else {
        cJSON *parent = find_parent(doc, &path);
        const char *name = path.names[path.count - 1];
        cJSON *old = parent ? cJSON_GetObjectItemCaseSensitive(parent, name) : NULL;
        if (!parent || (nx && old)) {
            written = 0;
        } else if (merge) {
            cJSON *merged = merge_patch(cJSON_DetachItemFromObjectCaseSensitive(parent, name), value);
            if (cJSON_IsNull(value)) cJSON_Delete(merged); else cJSON_AddItemToObject(parent, name, merged);
        } else {
            put_member(parent, name, cJSON_Duplicate(value, 1));
        }
    }
    if (written) {
        store(ctx, key, doc);
        RedisModule_ReplicateVerbatim(ctx);
        RedisModule_ReplyWithSimpleString(ctx, "OK");
    } else {
        RedisModule_ReplyWithNull(ctx);
    }
    RedisModule_CloseKey(key);
    cJSON_Delete(doc);
    cJSON_Delete(value);
    free_path(&path);
    return REDISMODULE_OK;
}

static int json_set(RedisModuleCtx *ctx, RedisModuleString **argv, int argc) {
    return write_command(ctx, argv, argc, 0);
}

static int json_merge(RedisModuleCtx *ctx, RedisModuleString **argv, int argc) {
    return write_command(ctx, argv, argc, 1);
}

/* JSON.DEL key [path]: replies with the number of values removed. */
static int json_del(RedisModuleCtx *ctx, RedisModuleString **argv, int argc) {
    if (argc != 2 && argc != 3) return RedisModule_WrongArity(ctx);
    Path path = {NULL, 0};
    if (argc == 3) {
        size_t len;
        const char *text = RedisModule_StringPtrLen(argv[2], &len);
        if (parse_path(text, len, &path) != 0) {
            free_path(&path);
            return RedisModule_ReplyWithError(ctx, "ERR invalid JSON path");
        }
    }
    cJSON *doc;
    RedisModuleKey *key = open_document(ctx, argv[1], &doc);
    if (!key) {
        free_path(&path);
        return REDISMODULE_OK;
    }
    long long removed = 0;
    if (doc && path.count == 0) {
        RedisModule_DeleteKey(key);
        removed = 1;
    } else if (doc) {
        cJSON *parent = find_parent(doc, &path);
        cJSON *old = parent ? cJSON_DetachItemFromObjectCaseSensitive(parent, path.names[path.count - 1]) : NULL;
        if (old) {
            cJSON_Delete(old);
            store(ctx, key, doc);
            removed = 1;
        }
    }
    if (removed) RedisModule_ReplicateVerbatim(ctx);
    RedisModule_CloseKey(key);
    cJSON_Delete(doc);
    free_path(&path);
    return RedisModule_ReplyWithLongLong(ctx, removed);
}

#define GET_API(name) getapi("RedisModule_" #name, (void *)&RedisModule_##name)

int RedisModule_OnLoad(RedisModuleCtx *ctx, RedisModuleString **argv, int argc) {
    (void)argv;
    (void)argc;
    int (*getapi)(const char *, void *) = ((void **)ctx)[0];
    GET_API(SetModuleAttribs);
    GET_API(CreateCommand);
    GET_API(OpenKey);
    GET_API(CloseKey);
    GET_API(KeyType);
    GET_API(DeleteKey);
    GET_API(StringDMA);
    GET_API(StringSet);
    GET_API(StringPtrLen);
    GET_API(CreateString);
    GET_API(FreeString);
    GET_API(ReplyWithSimpleString);
    GET_API(ReplyWithError);
    GET_API(ReplyWithLongLong);
    GET_API(ReplyWithNull);
    GET_API(WrongArity);
    GET_API(ReplicateVerbatim);
    RedisModule_SetModuleAttribs(ctx, "ReJSON", 20600, REDISMODULE_APIVER_1);
    if (RedisModule_CreateCommand(ctx, "json.set", json_set, "write deny-oom", 1, 1, 1) == REDISMODULE_ERR ||
        RedisModule_CreateCommand(ctx, "json.merge", json_merge, "write deny-oom", 1, 1, 1) == REDISMODULE_ERR ||
        RedisModule_CreateCommand(ctx, "json.del", json_del, "write", 1, 1, 1) == REDISMODULE_ERR) {
        return REDISMODULE_ERR;
    }
    return REDISMODULE_OK;
}
