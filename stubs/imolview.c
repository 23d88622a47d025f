/*
 * imolview.c: a plain stand-in for the app's native molecular engine and GL renderer
 * (libimolview.so), which can't be had. It is not that engine: it renders nothing and knows no
 * chemistry beyond reading PDB text and molfiles into a few static arrays, so that the app's own
 * Java code can run. Every command line it runs and every view call goes to engine.log in the
 * cache folder; it acts on the commands that runLine knows and only logs the rest.
 */
#include <jni.h>
#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define PKG "com/torvirio/imolview/"
#define MAXOB 32
#define MAXML 256
#define MAXRE 20000
#define MAXAT 80000
#define MAXGR 32
#define MAXSL 64
#define MAXHT 16
#define MAXREF 32
#define MAXCAT 64

/* display mask bits, as IcmGLSurfaceView.M_* give them */
#define M_WIRE (1 << 0)
#define M_XSTICK ((1 << 1) | (1 << 3))
#define M_BBALL (1 << 2)
#define M_ATLABEL (1 << 6)
#define M_RELABEL (1 << 16)
#define M_RIBBON (1 << 17)
#define M_SITE (1 << 19)
#define M_GROB_SKIN (1 << 21)
#define M_MAP (1 << 22)
#define T_VAGROB 31
#define T_UNKNOWN 42

typedef struct { char name[4]; char na, dssp; int nu, msat, fa, nat; } RE;
typedef struct { char name[5], el[3]; float x, y, z; } AT;
typedef struct { char name[16]; int ob, ty, gf, fr, nre; char *mol; } ML;
typedef struct { char name[64]; int map; } OB;
typedef struct { char name[80]; int shown; } GR;

static OB ob[MAXOB];
static ML ml[MAXML];
static RE re[MAXRE];
static AT at[MAXAT];
static GR gr[MAXGR];
static int nob, nml, nre, nat, ngr;
static char slides[MAXSL][80], htmlName[MAXHT][80], refs[MAXREF][400];
static char *html[MAXHT];
static int nsl, cursl, nht, nref;
static char header[8192];
static char *sout;
static char filesDir[512], docsDir[512], cacheDir[512], curDir[512];
static int dmask, stereo, rocking, width, height, frames;
static float stereoAng = 3, fontScale = 1;
static double ribbonWidth = 1;

static const char *prefNames[] = {"ribbonStyle", "GRAPHICS.dnaRibbonStyle", "GRAPHICS.hydrogenDisplay",
	"GRAPHICS.rocking", "SITE.labelStyle", "resLabelStyle", "TOOLS.defaultPdbSource"};
static const char *prefValues[] = {"flat/round/tube", "backbone/bases/ladder", "none/polar/all",
	"horizontal/vertical", "name/full", "name/one letter/number", "RCSB/PDBe/PDBj"};
static int prefCur[7];

static const int palette[] = {0xFF0000, 0xFF8000, 0xFFFF00, 0x00C000, 0xFF3060, 0xB0B0B0, 0x00FFFF, 0x0000FF,
	0x8000FF, 0x20A0FF, 0xFF00FF, 0x804000, 0x008080, 0x808000, 0x606060, 0xFFFFFF};

static void elog(const char *fmt, ...)
{
	char path[600];
	FILE *f;
	va_list ap;
	if (!cacheDir[0])
		return;
	snprintf(path, sizeof path, "%sengine.log", cacheDir);
	if (!(f = fopen(path, "a")))
		return;
	va_start(ap, fmt);
	vfprintf(f, fmt, ap);
	va_end(ap);
	fputc('\n', f);
	fclose(f);
}

/* ---- calls into Java ---- */

static void checkJava(JNIEnv *e, const char *what)
{
	if ((*e)->ExceptionCheck(e)) {
		(*e)->ExceptionClear(e);
		elog("# java call %s threw", what);
	}
}

static jmethodID staticMethod(JNIEnv *e, jclass *c, const char *cls, const char *name, const char *sig)
{
	*c = (*e)->FindClass(e, cls);
	return *c ? (*e)->GetStaticMethodID(e, *c, name, sig) : NULL;
}

static void callVoid(JNIEnv *e, const char *cls, const char *name, const char *sig, ...)
{
	jclass c;
	jmethodID m = staticMethod(e, &c, cls, name, sig);
	va_list ap;
	if (!m) {
		checkJava(e, name);
		return;
	}
	va_start(ap, sig);
	(*e)->CallStaticVoidMethodV(e, c, m, ap);
	va_end(ap);
	checkJava(e, name);
}

static jobject callObject(JNIEnv *e, const char *cls, const char *name, const char *sig, ...)
{
	jclass c;
	jmethodID m = staticMethod(e, &c, cls, name, sig);
	jobject r;
	va_list ap;
	if (!m) {
		checkJava(e, name);
		return NULL;
	}
	va_start(ap, sig);
	r = (*e)->CallStaticObjectMethodV(e, c, m, ap);
	va_end(ap);
	checkJava(e, name);
	return r;
}

/* ---- text helpers ---- */

static char *readFile(const char *path)
{
	FILE *f = fopen(path, "rb");
	long n;
	char *s;
	if (!f)
		return NULL;
	fseek(f, 0, SEEK_END);
	n = ftell(f);
	fseek(f, 0, SEEK_SET);
	s = malloc(n + 1);
	n = (long)fread(s, 1, n, f);
	s[n] = 0;
	fclose(f);
	return s;
}

static void resolve(char *out, size_t sz, const char *dir, const char *name)
{
	snprintf(out, sz, "%s%s", name[0] == '/' ? "" : dir, name);
}

/* copies columns [a, b) of line, trimmed */
static void col(char *out, const char *line, int a, int b)
{
	int n = (int)strlen(line), i, k = 0;
	for (i = a; i < b && i < n; i++)
		if (line[i] != ' ' && line[i] != '\r')
			out[k++] = line[i];
	out[k] = 0;
}

/* the n-th "quoted" argument of a command, or "" */
static void quoted(char *out, size_t sz, const char *s, int n)
{
	const char *p = s, *q;
	out[0] = 0;
	for (;;) {
		if (!(p = strchr(p, '"')) || !(q = strchr(p + 1, '"')))
			return;
		if (n-- == 0) {
			snprintf(out, sz, "%.*s", (int)(q - p - 1), p + 1);
			return;
		}
		p = q + 1;
	}
}

/* copies a short Java string into out */
static char *cstr(JNIEnv *e, jstring js, char *out, size_t n)
{
	const char *s = (*e)->GetStringUTFChars(e, js, NULL);
	snprintf(out, n, "%s", s);
	(*e)->ReleaseStringUTFChars(e, js, s);
	return out;
}

static int startsWith(const char *s, const char *w)
{
	return strncmp(s, w, strlen(w)) == 0;
}

static char oneLetter(const char *name)
{
	static const char *aa[] = {"ALA", "ARG", "ASN", "ASP", "CYS", "GLN", "GLU", "GLY", "HIS", "ILE", "LEU", "LYS",
		"MET", "PHE", "PRO", "SER", "THR", "TRP", "TYR", "VAL", "MSE"};
	static const char *one = "ARNDCQEGHILKMFPSTWYVM";
	static const char *nu[] = {"A", "C", "G", "U", "T", "DA", "DC", "DG", "DT", "DU"};
	int i;
	for (i = 0; i < 21; i++)
		if (!strcmp(name, aa[i]))
			return one[i];
	for (i = 0; i < 10; i++)
		if (!strcmp(name, nu[i]))
			return name[strlen(name) - 1] | 0x20;
	return 0;
}

/* ---- the molecular state ---- */

static void clearAll(void)
{
	int i;
	for (i = 0; i < nml; i++)
		free(ml[i].mol);
	for (i = 0; i < nht; i++)
		free(html[i]);
	nob = nml = nre = nat = ngr = nsl = cursl = nht = nref = 0;
	header[0] = 0;
	dmask = 0;
}

static int newObject(const char *name)
{
	if (nob >= MAXOB)
		return -1;
	snprintf(ob[nob].name, sizeof ob[nob].name, "%s", name);
	ob[nob].map = 0;
	return nob++;
}

static int newMolecule(int o, const char *name, int ty)
{
	int i, k = 1;
	ML *m;
	if (nml >= MAXML)
		return -1;
	m = &ml[nml];
	snprintf(m->name, sizeof m->name, "%s", name);
	for (i = 0; i < nml; i++) /* names stay unique in their object */
		if (ml[i].ob == o && !strcmp(ml[i].name, m->name))
			snprintf(m->name, sizeof m->name, "%s%d", name, ++k), i = -1;
	m->ob = o;
	m->ty = ty;
	m->gf = 0;
	m->fr = nre;
	m->nre = 0;
	m->mol = NULL;
	return nml++;
}

static RE *newResidue(int m, const char *name, char na, int nu)
{
	RE *r;
	if (nre >= MAXRE)
		return NULL;
	r = &re[nre++];
	snprintf(r->name, sizeof r->name, "%s", name);
	r->na = na;
	r->dssp = '_';
	r->nu = nu;
	r->msat = 0;
	r->fa = nat;
	r->nat = 0;
	ml[m].nre++;
	return r;
}

static void newAtom(RE *r, const char *name, const char *el, float x, float y, float z)
{
	AT *a;
	if (!r || nat >= MAXAT)
		return;
	a = &at[nat++];
	snprintf(a->name, sizeof a->name, "%s", name);
	snprintf(a->el, sizeof a->el, "%s", el[0] ? el : name);
	if (!el[0])
		a->el[1] = 0;
	a->x = x, a->y = y, a->z = z;
	r->nat++;
}

static int atomCount(int m)
{
	int i, n = 0;
	for (i = 0; i < ml[m].nre; i++)
		n += re[ml[m].fr + i].nat;
	return n;
}

static int hasSequence(int m)
{
	return ml[m].ty == 0 || ml[m].ty == 2;
}

/* reads an ATOM/HETATM record; returns 1 for a record of the wanted kind */
static int atomRecord(const char *l, int het, char *resn, char *chain, int *seq, char *an, char *el, float *xyz)
{
	char f[16];
	if (!startsWith(l, het ? "HETATM" : "ATOM  "))
		return 0;
	col(resn, l, 17, 20);
	col(chain, l, 21, 22);
	col(f, l, 22, 27);
	*seq = atoi(f);
	col(an, l, 12, 16);
	col(el, l, 76, 78);
	col(f, l, 30, 38), xyz[0] = (float)atof(f);
	col(f, l, 38, 46), xyz[1] = (float)atof(f);
	col(f, l, 46, 54), xyz[2] = (float)atof(f);
	strcat(chain, chain[0] ? "" : "a");
	return 1;
}

static void markSecondary(const char *text)
{
	const char *l;
	char c1[4], c2[4], f[8];
	int s1, s2, i, k;
	for (l = text; l && *l; l = strchr(l, '\n'), l = l ? l + 1 : NULL) {
		int helix = startsWith(l, "HELIX "), sheet = startsWith(l, "SHEET ");
		if (!helix && !sheet)
			continue;
		col(c1, l, helix ? 19 : 21, helix ? 20 : 22);
		col(f, l, helix ? 21 : 22, helix ? 25 : 26), s1 = atoi(f);
		col(c2, l, helix ? 31 : 32, helix ? 32 : 33);
		col(f, l, 33, 37), s2 = atoi(f);
		for (i = 0; i < nml; i++)
			if (ml[i].ob == nob - 1 && hasSequence(i) && !strcmp(ml[i].name, c1) && !strcmp(c1, c2))
				for (k = ml[i].fr; k < ml[i].fr + ml[i].nre; k++)
					if (re[k].nu >= s1 && re[k].nu <= s2)
						re[k].dssp = helix ? 'H' : 'E';
	}
}

/* PDB text: chains of ATOM records, then HETATM groups, then all waters as one molecule */
static void readPdb(const char *text, const char *name)
{
	int o = newObject(name), pass, m = -1, seq, lastSeq = 0;
	char resn[8], chain[8], an[8], el[8], lastChain[8] = "", lastResn[8] = "";
	float xyz[3];
	const char *l;
	RE *r = NULL;
	if (o < 0)
		return;
	for (l = text; *l; l = strchr(l, '\n'), l = l ? l + 1 : "")
		if (startsWith(l, "HEADER") || startsWith(l, "TITLE ") || startsWith(l, "COMPND")) {
			int n = (int)(strchr(l, '\n') ? strchr(l, '\n') - l : strlen(l));
			size_t h = strlen(header);
			snprintf(header + h, sizeof header - h, "%.*s\n", n, l);
		}
	for (pass = 0; pass < 3; pass++) {
		lastChain[0] = 0, m = -1, r = NULL;
		for (l = text; *l; l = strchr(l, '\n'), l = l ? l + 1 : "") {
			int newRes;
			char c;
			if (!atomRecord(l, pass > 0, resn, chain, &seq, an, el, xyz) || (pass > 0 && (pass == 1) == !strcmp(resn, "HOH")))
				continue;
			newRes = !r || seq != lastSeq || strcmp(chain, lastChain) || strcmp(resn, lastResn);
			c = oneLetter(resn);
			if (pass == 0 && strcmp(chain, lastChain))
				m = newMolecule(o, chain, c ? (islower((unsigned char)c) ? 2 : 0) : 1);
			else if (pass == 1 && newRes)
				m = newMolecule(o, resn, 1);
			else if (pass == 2 && m < 0)
				m = newMolecule(o, "w", 11);
			if (m < 0)
				return;
			if (newRes)
				r = newResidue(m, resn, c ? (char)toupper((unsigned char)c) : 'X', seq);
			newAtom(r, an, el, xyz[0], xyz[1], xyz[2]);
			strcpy(lastChain, chain), strcpy(lastResn, resn), lastSeq = seq;
		}
	}
	markSecondary(text);
}

/* a molfile: one non-sequence molecule named from its first line */
static void readMol(const char *text, const char *name)
{
	int o = newObject(name), m, i, n;
	char first[16], f[16], el[8];
	const char *l = text;
	RE *r;
	if (o < 0)
		return;
	col(first, text, 0, strcspn(text, "\n") < 15 ? (int)strcspn(text, "\n") : 15);
	if ((m = newMolecule(o, first[0] ? first : "m", 1)) < 0)
		return;
	ml[m].mol = strdup(text);
	r = newResidue(m, "MOL", 'X', 1);
	for (i = 0; i < 3 && l; i++)
		l = strchr(l, '\n'), l = l ? l + 1 : NULL;
	if (!l)
		return;
	col(f, l, 0, 3), n = atoi(f);
	for (i = 0; i < n && (l = strchr(l, '\n')); i++) {
		l++;
		col(el, l, 31, 34);
		snprintf(f, sizeof f, "%s%d", el, i + 1);
		newAtom(r, f, el, (float)atof(l), (float)atof(l + 10), (float)atof(l + 20));
	}
}

static void readStructure(const char *text, const char *name, int mol)
{
	if (mol)
		readMol(text, name);
	else
		readPdb(text, name);
}

/* ---- selections: a_<object>.<molecule>, * or nothing for all ---- */

static int matchMl(const char *spec, int m)
{
	char o[64] = "", n[16] = "";
	const char *p = spec + 2;
	int k = 0;
	if (!startsWith(spec, "a_"))
		return 0;
	while (*p && *p != '.' && *p != ' ' && *p != '/' && k < 63)
		o[k++] = *p++;
	o[k] = 0, k = 0;
	if (*p == '.')
		for (p++; *p && *p != '/' && *p != ' ' && *p != ')' && k < 15;)
			n[k++] = *p++;
	n[k] = 0;
	return (!o[0] || !strcmp(o, "*") || !strcmp(o, ob[ml[m].ob].name)) &&
		(!n[0] || !strcmp(n, "*") || !strcmp(n, ml[m].name));
}

static void selectMatching(const char *spec, int on)
{
	int i, k;
	for (i = 0; i < nml; i++)
		if (matchMl(spec, i))
			for (k = 0; k < ml[i].nre; k++)
				re[ml[i].fr + k].msat = on;
}

/* index in ml m of the residue "^<one letter><number>" */
static int findResidue(int m, const char *p)
{
	int k;
	if (!p || p[0] != '^')
		return -1;
	for (k = 0; k < ml[m].nre; k++)
		if (re[ml[m].fr + k].na == p[1] && re[ml[m].fr + k].nu == atoi(p + 2))
			return k;
	return -1;
}

/* "a_obj.mol/^G1:^V5" selects that range; "a_obj.mol/^G1/ca" that residue */
static void selectRange(const char *spec)
{
	int i, a, b, k;
	const char *p = strchr(spec, '/');
	for (k = 0; k < nre; k++)
		re[k].msat = 0;
	for (i = 0; i < nml && p; i++)
		if (matchMl(spec, i)) {
			a = findResidue(i, p + 1);
			b = strchr(p, ':') ? findResidue(i, strchr(p, ':') + 1) : a;
			if (a < 0 || b < 0)
				continue;
			for (k = a < b ? a : b; k <= (a < b ? b : a); k++)
				re[ml[i].fr + k].msat = 1;
		}
}

static int selectedAtoms(void)
{
	int k, n = 0;
	for (k = 0; k < nre; k++)
		if (re[k].msat)
			n += re[k].nat;
	return n;
}

/* ---- grobs ---- */

static GR *grob(const char *name, int create)
{
	static GR spare; /* taken when the table is full */
	int i;
	for (i = 0; i < ngr; i++)
		if (!strcmp(gr[i].name, name))
			return &gr[i];
	if (!create)
		return NULL;
	if (ngr >= MAXGR)
		return &spare;
	snprintf(gr[ngr].name, sizeof gr[ngr].name, "%s", name);
	gr[ngr].shown = 0;
	return &gr[ngr++];
}

static int reprBits(const char *w)
{
	if (!strcmp(w, "wire")) return M_WIRE;
	if (!strcmp(w, "cpk")) return M_BBALL;
	if (!strcmp(w, "xstick")) return M_XSTICK;
	if (!strcmp(w, "ribbon")) return M_RIBBON;
	if (!strcmp(w, "skin")) return M_GROB_SKIN;
	if (!strcmp(w, "atom label")) return M_ATLABEL;
	if (!strcmp(w, "residue label")) return M_RELABEL;
	if (!strcmp(w, "site")) return M_SITE;
	if (!strcmp(w, "map")) return M_MAP;
	return 0;
}

/* display / undisplay / cool / clear graphics: representation words and molecule specs */
static void display(const char *args, int on, int cool)
{
	char w[64], spec[128] = "";
	const char *p = args;
	int bits = 0, n, i;
	while (sscanf(p, " %63s%n", w, &n) == 1) {
		p += n;
		if (startsWith(w, "a_"))
			snprintf(spec, sizeof spec, "%s", w);
		else if (!strcmp(w, "grob") && sscanf(p, " %63s%n", w, &n) == 1 && !strcmp(w, "map"))
			p += n, bits |= M_MAP;
		else
			bits |= reprBits(w);
	}
	for (i = 0; i < nml && spec[0]; i++)
		if (matchMl(spec, i)) {
			ml[i].gf = on;
			if (cool)
				bits |= hasSequence(i) ? M_RIBBON : ml[i].ty == 1 ? M_XSTICK : 0;
		}
	if (!on && !bits && spec[0] && !strcmp(spec, "a_*."))
		bits = ~M_MAP;
	dmask = on ? dmask | bits : dmask & ~bits;
}

/* ---- commands ---- */

static void openFile(JNIEnv *e, const char *name);
static void runText(JNIEnv *e, const char *text);

static void loadObject(JNIEnv *e, const char *id, const char *db)
{
	char url[300];
	jstring s;
	jbyteArray b;
	snprintf(url, sizeof url, "http://search.example/cgi-bin/obj.cgi where=%s&code=%s", db, id);
	s = (*e)->NewStringUTF(e, url);
	b = (jbyteArray)callObject(e, PKG "iMolviewActivity", "readHttp_callback", "(Ljava/lang/String;)[B", s);
	if (!b) {
		elog("# loadObject %s: not found", id);
		return;
	} else {
		jsize n = (*e)->GetArrayLength(e, b);
		char *t = malloc(n + 1);
		(*e)->GetByteArrayRegion(e, b, 0, n, (jbyte *)t);
		t[n] = 0;
		readStructure(t, id, strcmp(db, "pdb") && !strstr(t, "\nATOM  ") && !startsWith(t, "ATOM  "));
		free(t);
		elog("# loadObject %s: %d bytes", id, (int)n);
	}
	callVoid(e, PKG "iMolviewActivity", "reanderRequestCallBack", "()V");
}

static void runLine(JNIEnv *e, char *l)
{
	char a[400], b[400];
	int i, n;
	elog("%s", l);
	if (!strcmp(l, "delete all"))
		clearAll();
	else if (startsWith(l, "openLastFile ")) {
		jstring s = (jstring)callObject(e, PKG "iMolviewActivity", "getLastOpenedFile", "()Ljava/lang/String;");
		const char *last = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
		FILE *f;
		resolve(b, sizeof b, filesDir, last ? last : "");
		quoted(a, sizeof a, l, 0);
		if (last && last[0] && (f = fopen(b, "r")))
			fclose(f), snprintf(a, sizeof a, "%s", last);
		if (last)
			(*e)->ReleaseStringUTFChars(e, s, last);
		openFile(e, a);
	} else if (startsWith(l, "openFile "))
		quoted(a, sizeof a, l, 0), openFile(e, a);
	else if (startsWith(l, "loadObject "))
		quoted(a, sizeof a, l, 0), quoted(b, sizeof b, l, 1), loadObject(e, a, b);
	else if (startsWith(l, "loadEDSweb ")) {
		quoted(a, sizeof a, l, 0);
		for (i = 0; i < nob; i++)
			if (!strcasecmp(ob[i].name, a))
				ob[i].map = 1;
	} else if (startsWith(l, "contourEDS ") && nob > 0) {
		snprintf(a, sizeof a, "g_m_%s", ob[0].name);
		grob(a, 1)->shown = startsWith(l + 11, "yes");
	} else if (sscanf(l, "make grob %399s", a) == 1)
		grob(a, 1)->shown = 1;
	else if (startsWith(l, "toggleDisplay ")) {
		int on = strstr(l, "\" yes") != NULL;
		quoted(a, sizeof a, l, 0);
		if (!strcmp(a, "hbond"))
			grob("hbondpairs", 1)->shown = on;
		else
			dmask = on ? dmask | reprBits(a) : dmask & ~reprBits(a);
	} else if (startsWith(l, "display slide")) {
		if ((n = strstr(l, "index=") ? atoi(strstr(l, "index=") + 6) - 1 : strstr(l, "reverse") ? cursl - 1 : cursl + 1) >= 0 && n < nsl)
			cursl = n;
	} else if (startsWith(l, "cool "))
		display(l + 5, 1, 1);
	else if (startsWith(l, "display "))
		display(l + 8, 1, 0);
	else if (startsWith(l, "undisplay "))
		display(l + 10, 0, 0);
	else if (startsWith(l, "clear graphics "))
		display(l + 15, 0, 0), dmask = 0;
	else if (!strcmp(l, "as_graph = ! a_*.//"))
		selectMatching("a_*.", 0);
	else if (startsWith(l, "as_graph = Atom("))
		sscanf(l + 16, " %399[^ )]", a), selectRange(a);
	else if (startsWith(l, "as_graph = as_graph | a_"))
		selectMatching(l + 22, 1);
	else if (startsWith(l, "as_graph = as_graph & ! a_"))
		selectMatching(l + 24, 0);
	else if (startsWith(l, "as_graph = a_"))
		selectMatching("a_*.", 0), selectMatching(l + 11, 1);
	else if (startsWith(l, "selectAtom Atom("))
		sscanf(l + 16, " %399[^ )]", a), selectRange(a);
	else if (startsWith(l, "convert3D s_out") && sout) {
		col(a, sout, 0, (int)strcspn(sout, "\n"));
		readMol(sout, a[0] ? a : "s_out");
	} else if (startsWith(l, "slide ") && nsl < MAXSL)
		quoted(slides[nsl++], sizeof slides[0], l, 0);
	else if (startsWith(l, "ref ") && nref < MAXREF) {
		quoted(a, sizeof a, l, 0), quoted(b, sizeof b, l, 1);
		snprintf(refs[nref++], sizeof refs[0], "%.190s;;%.190s", a, b);
	} else if (startsWith(l, "html ") && nht < MAXHT) {
		quoted(htmlName[nht], sizeof htmlName[0], l, 0), quoted(a, sizeof a, l, 1);
		resolve(b, sizeof b, curDir, a);
		if ((html[nht] = readFile(b)))
			nht++;
		else
			elog("# cannot read %s", b);
	}
}

static void runText(JNIEnv *e, const char *text)
{
	char *t = strdup(text), *l, *next;
	size_t n;
	for (l = t; l; l = next) {
		if ((next = strchr(l, '\n')))
			*next++ = 0;
		for (n = strlen(l); n > 0 && isspace((unsigned char)l[n - 1]); n--)
			l[n - 1] = 0;
		while (*l == ' ' || *l == '\t')
			l++;
		if (*l && *l != '#')
			runLine(e, l);
	}
	free(t);
}

static void openFile(JNIEnv *e, const char *name)
{
	char path[600], obj[64], dir[512];
	const char *base = strrchr(name, '/') ? strrchr(name, '/') + 1 : name, *ext = strrchr(base, '.');
	char *text;
	resolve(path, sizeof path, filesDir, name);
	if (!(text = readFile(path))) {
		elog("# cannot open %s", path);
		return;
	}
	snprintf(obj, sizeof obj, "%.*s", (int)(ext ? ext - base : (long)strlen(base)), base);
	if (ext && !strcmp(ext, ".icb")) {
		snprintf(dir, sizeof dir, "%s", curDir);
		snprintf(curDir, sizeof curDir, "%.*s", (int)(strrchr(path, '/') - path + 1), path);
		runText(e, text);
		snprintf(curDir, sizeof curDir, "%s", dir);
	} else
		readStructure(text, obj, ext && (!strcmp(ext, ".mol") || !strcmp(ext, ".sdf")));
	free(text);
	callVoid(e, PKG "iMolviewActivity", "setLastOpenedFile", "(Ljava/lang/String;)V", (*e)->NewStringUTF(e, name));
	callVoid(e, PKG "iMolviewActivity", "updateMenu", "(Z)V", (jboolean)JNI_TRUE);
	callVoid(e, PKG "iMolviewActivity", "updateInfoString", "()V");
}

/* ---- iMolviewActivity natives ---- */

#define ACT(ret, name) JNIEXPORT ret JNICALL Java_com_torvirio_imolview_iMolviewActivity_##name
#define REN(ret, name) JNIEXPORT ret JNICALL Java_com_torvirio_imolview_iMolviewRenderer_##name

ACT(void, nativeSetupDirs)(JNIEnv *e, jclass c, jstring f, jstring d, jstring k)
{
	cstr(e, f, filesDir, sizeof filesDir);
	cstr(e, d, docsDir, sizeof docsDir);
	cstr(e, k, cacheDir, sizeof cacheDir);
	snprintf(curDir, sizeof curDir, "%s", docsDir);
}

ACT(void, nativeInit)(JNIEnv *e, jclass c)
{
	clearAll();
	free(sout), sout = NULL;
	stereo = rocking = 0, stereoAng = 3, ribbonWidth = 1;
	memset(prefCur, 0, sizeof prefCur);
	elog("# nativeInit");
}

ACT(void, nativeCallString)(JNIEnv *e, jclass c, jstring call, jboolean script)
{
	const char *s = (*e)->GetStringUTFChars(e, call, NULL);
	runText(e, s);
	(*e)->ReleaseStringUTFChars(e, call, s);
}

ACT(void, nativeCallFile)(JNIEnv *e, jclass c, jstring fname, jboolean script)
{
	char s[512], path[600], *text;
	cstr(e, fname, s, sizeof s);
	resolve(path, sizeof path, filesDir, s);
	elog("# file %s", s);
	if ((text = readFile(path)))
		runText(e, text), free(text);
	else
		elog("# cannot open %s", path);
	if (!strcmp(s, "_startup"))
		callVoid(e, PKG "iMolviewActivity", "hideSplash", "()V");
}

ACT(void, nativeAssignSOUT)(JNIEnv *e, jclass c, jstring molfile)
{
	const char *s = (*e)->GetStringUTFChars(e, molfile, NULL);
	free(sout);
	sout = strdup(s);
	(*e)->ReleaseStringUTFChars(e, molfile, s);
}

static void setInt(JNIEnv *e, jobject o, jclass c, const char *f, int v)
{
	(*e)->SetIntField(e, o, (*e)->GetFieldID(e, c, f, "I"), v);
}

static void setStr(JNIEnv *e, jobject o, jclass c, const char *f, const char *v)
{
	(*e)->SetObjectField(e, o, (*e)->GetFieldID(e, c, f, "Ljava/lang/String;"), (*e)->NewStringUTF(e, v));
}

static void setChar(JNIEnv *e, jobject o, jclass c, const char *f, char v)
{
	(*e)->SetCharField(e, o, (*e)->GetFieldID(e, c, f, "C"), (jchar)v);
}

static jobject newObj(JNIEnv *e, jclass c)
{
	return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V"));
}

ACT(jobjectArray, getMolecules)(JNIEnv *e, jclass c)
{
	jclass cm = (*e)->FindClass(e, PKG "S_ML"), cr = (*e)->FindClass(e, PKG "S_RE");
	jobjectArray a = (*e)->NewObjectArray(e, nml, cm, NULL);
	char s[200];
	int i, k, sel;
	for (i = 0; i < nml; i++) {
		jobject m = newObj(e, cm);
		jobjectArray rl = (*e)->NewObjectArray(e, ml[i].nre, cr, NULL);
		for (k = 0, sel = 0; k < ml[i].nre; k++) {
			RE *r = &re[ml[i].fr + k];
			jobject o = newObj(e, cr);
			setChar(e, o, cr, "na", r->na);
			setChar(e, o, cr, "dssp", r->dssp);
			setInt(e, o, cr, "kr", palette[r->dssp == 'H' ? 4 : r->dssp == 'E' ? 9 : 5]);
			setInt(e, o, cr, "gf", ml[i].gf);
			setInt(e, o, cr, "msat", r->msat);
			setInt(e, o, cr, "nu", r->nu);
			setInt(e, o, cr, "ty", ml[i].ty);
			sel |= r->msat;
			(*e)->SetObjectArrayElement(e, rl, k, o);
			(*e)->DeleteLocalRef(e, o);
		}
		snprintf(s, sizeof s, "%s.%s", ob[ml[i].ob].name, ml[i].name);
		setStr(e, m, cm, "na", s);
		snprintf(s, sizeof s, "%s: %d atoms", ml[i].name, atomCount(i));
		setStr(e, m, cm, "nalr", s);
		snprintf(s, sizeof s, "a_%s.%s", ob[ml[i].ob].name, ml[i].name);
		setStr(e, m, cm, "mlst", s);
		setInt(e, m, cm, "ty", ml[i].ty);
		setInt(e, m, cm, "gf", ml[i].gf);
		setInt(e, m, cm, "msat", sel);
		(*e)->SetObjectField(e, m, (*e)->GetFieldID(e, cm, "reli", "[L" PKG "S_RE;"), rl);
		(*e)->SetObjectArrayElement(e, a, i, m);
		(*e)->DeleteLocalRef(e, m);
		(*e)->DeleteLocalRef(e, rl);
	}
	return a;
}

static jobjectArray strings(JNIEnv *e, int n, const char *(*get)(int))
{
	jobjectArray a = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "java/lang/String"), NULL);
	int i;
	for (i = 0; i < n; i++)
		(*e)->SetObjectArrayElement(e, a, i, (*e)->NewStringUTF(e, get(i)));
	return a;
}

static const char *slideAt(int i) { return slides[i]; }
static const char *htmlAt(int i) { return html[i]; }
static const char *htmlNameAt(int i) { return htmlName[i]; }
static const char *refAt(int i) { return refs[i]; }
static const char *objectAt(int i) { return ob[i].name; }

ACT(jobjectArray, getSlides)(JNIEnv *e, jclass c) { return strings(e, nsl, slideAt); }
ACT(jobjectArray, getHtmls)(JNIEnv *e, jclass c) { return strings(e, nht, htmlAt); }
ACT(jobjectArray, getHtmlNames)(JNIEnv *e, jclass c) { return strings(e, nht, htmlNameAt); }
ACT(jobjectArray, getExternalRefs)(JNIEnv *e, jclass c) { return strings(e, nref, refAt); }
ACT(jobjectArray, getObjects)(JNIEnv *e, jclass c) { return strings(e, nob, objectAt); }
ACT(jint, getCurrentSlide)(JNIEnv *e, jclass c) { return cursl; }
ACT(jboolean, haveHtmls)(JNIEnv *e, jclass c) { return nht > 0; }

ACT(jstring, getPdbHeader)(JNIEnv *e, jclass c)
{
	char page[sizeof header + 100] = "";
	if (header[0])
		snprintf(page, sizeof page, "<html><body><pre>%s</pre></body></html>", header);
	return (*e)->NewStringUTF(e, page);
}

ACT(jstring, getLigandMolfile)(JNIEnv *e, jclass c)
{
	int i, m = -1, k;
	size_t n = 0, cap = 256;
	char *t, *out, *p;
	jstring r;
	for (i = 0; i < nml; i++)
		if (!hasSequence(i))
			m = i;
	if (m < 0)
		return (*e)->NewStringUTF(e, "");
	if (ml[m].mol)
		t = strdup(ml[m].mol);
	else {
		RE *f = &re[ml[m].fr];
		int na = atomCount(m);
		t = malloc(cap + na * 80);
		n = sprintf(t, "%s\n  imolview\n\n%3d  0  0  0  0  0  0  0  0  0999 V2000\n", ml[m].name, na);
		for (k = f->fa; k < f->fa + na; k++)
			n += sprintf(t + n, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n", at[k].x, at[k].y, at[k].z,
				at[k].el);
		strcpy(t + n, "M  END\n");
	}
	out = malloc(strlen(t) * 2 + 1);
	for (p = t, n = 0; *p; p++)
		if (*p == '\n')
			out[n++] = '\\', out[n++] = 'n';
		else if (*p != '\r')
			out[n++] = *p;
	out[n] = 0;
	r = (*e)->NewStringUTF(e, out);
	free(t), free(out);
	return r;
}

ACT(jobject, runIcmMacro)(JNIEnv *e, jclass c, jstring name, jobjectArray args)
{
	char s[100];
	jclass b = (*e)->FindClass(e, "java/lang/Boolean");
	jboolean on = JNI_FALSE;
	if (strcmp(cstr(e, name, s, sizeof s), "contourIsOn"))
		return NULL;
	if (args && (*e)->GetArrayLength(e, args) > 0) {
		cstr(e, (jstring)(*e)->GetObjectArrayElement(e, args, 0), s, sizeof s);
		on = grob(s, 0) && grob(s, 0)->shown;
	}
	return (*e)->CallStaticObjectMethod(e, b, (*e)->GetStaticMethodID(e, b, "valueOf", "(Z)Ljava/lang/Boolean;"), on);
}

ACT(void, setStereo)(JNIEnv *e, jclass c, jboolean on) { stereo = on; elog("# stereo %d", stereo); }
ACT(jboolean, isStereo)(JNIEnv *e, jclass c) { return stereo; }
ACT(void, setStereoAngle)(JNIEnv *e, jclass c, jfloat a) { stereoAng = a; elog("# stereo angle %.2f", a); }
ACT(jfloat, stereoAngle)(JNIEnv *e, jclass c) { return stereoAng; }
ACT(void, setRocking)(JNIEnv *e, jclass c, jboolean on) { rocking = on; elog("# rocking %d", rocking); }
ACT(void, resetRocking)(JNIEnv *e, jclass c) { }
ACT(jboolean, isRockingOn)(JNIEnv *e, jclass c) { return rocking; }

ACT(jstring, nativePickAtom)(JNIEnv *e, jclass c, jfloat x, jfloat y)
{
	char s[300];
	int i, k;
	RE *r;
	for (i = 0; i < nml && !(hasSequence(i) && ml[i].nre > 0); i++)
		;
	if (i == nml)
		return NULL;
	k = width > 0 ? (int)(x * ml[i].nre / width) : 0;
	k = k < 0 ? 0 : k >= ml[i].nre ? ml[i].nre - 1 : k;
	r = &re[ml[i].fr + k];
	snprintf(s, sizeof s, "%s.%s/%s%d/ca;;a_%s.%s/^%c%d/ca", ob[ml[i].ob].name, ml[i].name, r->name, r->nu,
		ob[ml[i].ob].name, ml[i].name, r->na, r->nu);
	return (*e)->NewStringUTF(e, s);
}

ACT(jint, nativeExButtonFromEvent)(JNIEnv *e, jclass c, jfloat x, jfloat y)
{
	if (nsl == 0 || height == 0 || y < height * 0.9f)
		return -1;
	return x < width / 3.0f ? 1 : x >= width * 2 / 3.0f ? 2 : 3;
}

ACT(jint, nofAtoms)(JNIEnv *e, jclass c) { return nat; }
ACT(jint, nofAsGraph)(JNIEnv *e, jclass c) { return selectedAtoms(); }

ACT(jint, nofMap)(JNIEnv *e, jclass c)
{
	int i, n = 0;
	for (i = 0; i < nob; i++)
		n += ob[i].map;
	return n;
}

static int prefIndex(JNIEnv *e, jstring name)
{
	char s[100];
	int i;
	for (cstr(e, name, s, sizeof s), i = 0; i < 7 && strcmp(s, prefNames[i]); i++)
		;
	return i;
}

ACT(jint, getPreferenceCurrent)(JNIEnv *e, jclass c, jstring name)
{
	int i = prefIndex(e, name);
	return i < 7 ? prefCur[i] : -1;
}

ACT(jstring, getPreferenceValues)(JNIEnv *e, jclass c, jstring name)
{
	int i = prefIndex(e, name);
	return (*e)->NewStringUTF(e, i < 7 ? prefValues[i] : "");
}

ACT(void, setPreferenceCurrent)(JNIEnv *e, jclass c, jstring name, jint v)
{
	int i = prefIndex(e, name);
	if (i < 7) {
		prefCur[i] = v;
		elog("# preference %s = %d", prefNames[i], v);
	}
}

static int isRibbonWidth(JNIEnv *e, jstring name)
{
	char s[100];
	return !strcmp(cstr(e, name, s, sizeof s), "GRAPHICS.ribbonWidth");
}

ACT(jdouble, getRealValue)(JNIEnv *e, jclass c, jstring name)
{
	return isRibbonWidth(e, name) ? ribbonWidth : 0;
}

ACT(jdouble, setRealValue)(JNIEnv *e, jclass c, jstring name, jdouble v)
{
	if (!isRibbonWidth(e, name))
		return 0;
	elog("# GRAPHICS.ribbonWidth = %.2f", v);
	return ribbonWidth = v;
}

ACT(jstring, nativeInfoString)(JNIEnv *e, jclass c, jboolean atTheBottom)
{
	char s[300];
	if (nml == 0)
		snprintf(s, sizeof s, "Search PDB, Drug Bank or Pubchem");
	else
		snprintf(s, sizeof s, "%s%s: %d molecules, %d atoms, %d selected", ob[0].name, nob > 1 ? "..." : "", nml, nat,
			selectedAtoms());
	return (*e)->NewStringUTF(e, s);
}

ACT(jint, gfmask)(JNIEnv *e, jclass c, jstring name)
{
	char s[100];
	GR *g = grob(cstr(e, name, s, sizeof s), 0);
	int i, r = g ? g->shown : 0;
	for (i = 0; i < nml && !g; i++)
		if (!strcmp(ob[ml[i].ob].name, s))
			r |= ml[i].gf;
	return r;
}

ACT(jint, fnimna)(JNIEnv *e, jclass c, jstring name)
{
	char s[100];
	return grob(cstr(e, name, s, sizeof s), 0) ? T_VAGROB : T_UNKNOWN;
}

/* filter categories: residue names, secondary structure, element types, atom names */
ACT(jobjectArray, filterSelection)(JNIEnv *e, jclass c, jboolean objects)
{
	static const char *catName[] = {"Residues", "Secondary Structure", "Atom Types", "Atom Names"};
	jclass cc = (*e)->FindClass(e, PKG "S_FILTER_CATEGORY"), ci = (*e)->FindClass(e, PKG "S_FILTER_ITEM");
	jobjectArray a = (*e)->NewObjectArray(e, 4, cc, NULL);
	char names[MAXCAT][8], v[8];
	int ms[MAXCAT], n, t, k, j, i;
	for (t = 0; t < 4; t++) {
		jobject cat = newObj(e, cc);
		jobjectArray li;
		for (n = 0, k = 0; k < nre; k++)
			for (j = (t < 2 ? 0 : re[k].fa); j < (t < 2 ? 1 : re[k].fa + re[k].nat); j++) {
				if (t == 0)
					snprintf(v, sizeof v, "%s", re[k].name);
				else if (t == 1)
					snprintf(v, sizeof v, "%c", re[k].dssp);
				else
					snprintf(v, sizeof v, "%s", t == 2 ? at[j].el : at[j].name);
				for (i = 0; i < n && strcmp(names[i], v); i++)
					;
				if (i == n && n < MAXCAT)
					strcpy(names[n], v), ms[n++] = 0;
				if (i < n)
					ms[i] |= re[k].msat;
			}
		li = (*e)->NewObjectArray(e, n, ci, NULL);
		for (i = 0; i < n; i++) {
			jobject it = newObj(e, ci);
			setInt(e, it, ci, "ms", ms[i]);
			setStr(e, it, ci, "name", names[i]);
			(*e)->SetObjectArrayElement(e, li, i, it);
			(*e)->DeleteLocalRef(e, it);
		}
		setInt(e, cat, cc, "ty", t);
		setStr(e, cat, cc, "name", catName[t]);
		(*e)->SetObjectField(e, cat, (*e)->GetFieldID(e, cc, "list", "[L" PKG "S_FILTER_ITEM;"), li);
		(*e)->SetObjectArrayElement(e, a, t, cat);
	}
	return a;
}

/* ---- iMolviewRenderer natives ---- */

REN(void, nativeResize)(JNIEnv *e, jclass c, jint w, jint h)
{
	width = w, height = h;
	elog("resize %d %d", w, h);
}

REN(void, nativeRender)(JNIEnv *e, jclass c) { frames++; }
REN(void, nativeGdone)(JNIEnv *e, jclass c) { elog("# gdone after %d frames", frames); }
REN(void, setInitialSize)(JNIEnv *e, jclass c, jint w, jint h) { elog("# initial size %d %d", w, h); }
REN(jint, getDisplayMask)(JNIEnv *e, jclass c) { return dmask; }
REN(jint, getColor)(JNIEnv *e, jclass c, jint i) { return 0xFF000000 | palette[(i & 15)]; }
REN(void, setFontScale)(JNIEnv *e, jclass c, jfloat sc) { fontScale = sc; }
REN(void, nativeSetNeedsCompile)(JNIEnv *e, jclass c) { elog("# needs compile"); }
REN(void, nativeRotateDxDy)(JNIEnv *e, jclass c, jfloat dx, jfloat dy) { elog("rotate %.1f %.1f", dx, dy); }

REN(void, nativeTransformMulty)(JNIEnv *e, jclass c, jfloat a, jfloat b, jfloat d, jfloat f, jfloat g, jfloat h,
	jfloat i, jfloat j)
{
	elog("transform %.1f %.1f %.1f %.1f -> %.1f %.1f %.1f %.1f", a, b, d, f, g, h, i, j);
}

REN(void, nativeZoomX)(JNIEnv *e, jclass c, jfloat y1, jfloat y0, jint front, jint rear)
{
	elog("clip %.1f %.1f front=%d rear=%d", y1, y0, front, rear);
}

REN(void, setBackgroundColor)(JNIEnv *e, jclass c, jint r, jint g, jint b) { elog("background %d %d %d", r, g, b); }

/* the label font from Java's createFont, the overlay glyphs (previous, next, center) from drawChar */
REN(void, nativeGinit)(JNIEnv *e, jclass c)
{
	jclass fc = (*e)->FindClass(e, PKG "S_FONT"), bc = (*e)->FindClass(e, "android/graphics/Bitmap");
	jclass cfg = (*e)->FindClass(e, "android/graphics/Bitmap$Config");
	jobject font = callObject(e, PKG "iMolviewRenderer", "createFont", "(III)L" PKG "S_FONT;", (jint)(20 * fontScale),
		32, 126);
	jobject argb = (*e)->GetStaticObjectField(e, cfg,
		(*e)->GetStaticFieldID(e, cfg, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	jmethodID create = (*e)->GetStaticMethodID(e, bc, "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
	const char *glyphs = "<>o";
	int i, k, lit;
	if (font)
		elog("# font cell %dx%d in a %d texture", (*e)->GetIntField(e, font, (*e)->GetFieldID(e, fc, "width", "I")),
			(*e)->GetIntField(e, font, (*e)->GetFieldID(e, fc, "height", "I")),
			(*e)->GetIntField(e, font, (*e)->GetFieldID(e, fc, "tbdim", "I")));
	for (i = 0; glyphs[i]; i++) {
		jobject bm = (*e)->CallStaticObjectMethod(e, bc, create, 48, 48, argb);
		jintArray px = (*e)->NewIntArray(e, 48 * 48);
		jint buf[48 * 48];
		callVoid(e, PKG "iMolviewRenderer", "drawChar", "(C[ILandroid/graphics/Bitmap;I)V", (jchar)glyphs[i], px, bm, 40);
		(*e)->GetIntArrayRegion(e, px, 0, 48 * 48, buf);
		for (k = 0, lit = 0; k < 48 * 48; k++)
			lit += ((buf[k] >> 16) & 255) > 128;
		elog("# glyph '%c': %d lit pixels", glyphs[i], lit);
		(*e)->DeleteLocalRef(e, bm);
		(*e)->DeleteLocalRef(e, px);
	}
}
