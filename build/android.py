"""Android steps of the Maven build (generate-sources): puts each AAR's classes on the class path,
makes the libraries' res/ linkable by Debian's aapt v1, packages the resources with the app's own
ids (from R.java, through a generated public.xml) and writes each library's R class."""
import glob, os, re, shutil, subprocess, sys, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_INPUTS = ['src/main/res', 'src/main/AndroidManifest.xml', 'src/main/java/com/belnetro/youtsana/R.java', __file__]
STAMP = f'{T}/aapt/resources.ap_'


def newest(path):
    if os.path.isfile(path):
        return os.path.getmtime(path)
    return max([os.path.getmtime(os.path.join(d, f)) for d, _, fs in os.walk(path) for f in fs] + [0])


def unpack(aar, classes):
    """classes.jar and libs/*.jar into the classes folder; res/, R.txt and the package kept aside."""
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for jar in [n for n in z.namelist() if n == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', n)]:
            with z.open(jar) as j, zipfile.ZipFile(j) as jz:
                jz.extractall(classes, [n for n in jz.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
        names = z.namelist()
        if 'R.txt' not in names or not any(n.startswith('res/') for n in names):
            return None
        out = f'{T}/libs/{name}'
        z.extractall(out, [n for n in names if n.startswith('res/') or n in ('R.txt', 'AndroidManifest.xml')])
    return out


def make_linkable(lib):
    """The rules that let aapt v1 link a library's res/ against framework-res (API 29)."""
    res = f'{lib}/res'
    for d in glob.glob(f'{res}/*'):
        m = re.search(r'-v(\d+)', os.path.basename(d))
        if m and int(m.group(1)) > 29:
            shutil.rmtree(d)
    macros = {}
    for f in glob.glob(f'{res}/values*/*.xml'):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[name] = value.strip()
    for f in glob.glob(f'{res}/*/*.xml'):
        s = open(f, encoding='utf-8').read()
        s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
        s = re.sub(r'\s*android:lStar="[^"]*"', '', s)
        if '/values' in f:
            s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', s)
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', s)
            s = re.sub(r'\s*<(attr|item) name="android:lStar"[^>]*?(/>|>[^<]*</item>)', '', s)
            s = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, s, flags=re.S)
        else:
            s = s.replace('"@id/', '"@+id/')
        open(f, 'w', encoding='utf-8').write(s)


def styleable(m):
    """Inside one declare-styleable: no format on android: attrs, each attr once."""
    seen = set()

    def attr(a):
        name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
        if name in seen:
            return ''
        seen.add(name)
        return re.sub(r'\s*format="[^"]*"', '', a.group(0)) if name.startswith('android:') else a.group(0)
    return re.sub(r'<attr\b[^>]*?(/>|>.*?</attr>)', attr, m.group(0), flags=re.S)


def public_xml(res_dir):
    """The app's R.java as public.xml, so aapt gives each resource exactly that id."""
    java = open('src/main/java/com/belnetro/youtsana/R.java').read()
    ids = {(kind, name): int(value) for kind, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', java, re.S)
           for name, value in re.findall(r'int (\w+)\s*=\s*(\d+);', body)}
    out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    for (kind, name), value in ids.items():
        if kind == 'id':
            out.append(f'  <item type="id" name="{name}"/>')
        if kind == 'style':
            name = name.replace('_', '.')
        out.append(f'  <public type="{kind}" name="{name}" id="0x{value:08x}"/>')
    os.makedirs(f'{res_dir}/values', exist_ok=True)
    open(f'{res_dir}/values/public.xml', 'w').write('\n'.join(out + ['</resources>', '']))
    return ids


def read_symbols(path):
    """(type, name) -> (kind, value), in the file's order: a styleable's entries follow its array."""
    symbols = {}
    for line in open(path):
        kind, typ, name, value = line.rstrip('\n').split(' ', 3)
        symbols[(typ, name)] = (kind, value)
    return symbols


def library_r(lib, linked):
    """One R per library, its own symbol names with the linked ids; styleables rebuilt from them."""
    package = re.search(r'package="([^"]+)"', open(f'{lib}/AndroidManifest.xml').read()).group(1)
    classes, arrays = {}, []
    for (typ, name), (kind, value) in read_symbols(f'{lib}/R.txt').items():
        if typ != 'styleable':
            if (typ, name) in linked:
                classes.setdefault(typ, []).append(f'public static int {name} = {linked[(typ, name)][1]};')
        elif kind == 'int[]':
            arrays.append((name, [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', value)], []))
        else:
            arrays[-1][2].append((name, int(value)))
    lines = classes.setdefault('styleable', [])
    for name, ids, children in arrays:
        entries = []
        for child, index in children:
            attr = child[len(name) + 1:]
            if attr.startswith('android_'):
                entries.append((ids[index], child))
            elif ('attr', attr) in linked:
                entries.append((int(linked[('attr', attr)][1], 16), child))
        entries.sort()
        lines.append(f'public static int[] {name} = {{ {", ".join(hex(i) for i, _ in entries)} }};')
        lines += [f'public static int {child} = {i};' for i, (_, child) in enumerate(entries)]
    path = f'{T}/generated-sources/r/{package.replace(".", "/")}/R.java'
    os.makedirs(os.path.dirname(path), exist_ok=True)
    body = ''.join(f'  public static final class {typ} {{\n' + ''.join(f'    {l}\n' for l in lines) + '  }\n'
                   for typ, lines in classes.items() if lines)
    open(path, 'w').write(f'package {package};\n\npublic final class R {{\n{body}}}\n')


def main():
    if os.path.exists(STAMP) and os.path.exists(f'{T}/classes/androidx') and newest(STAMP) > max(newest(p) for p in APP_INPUTS):
        return
    shutil.rmtree(f'{T}/libs', ignore_errors=True)
    shutil.rmtree(f'{T}/generated-sources/r', ignore_errors=True)
    main_aars = sorted(glob.glob(f'{T}/aars/main/*.aar'))
    libs = [l for l in (unpack(a, f'{T}/classes') for a in main_aars) if l]
    names = {os.path.basename(a) for a in main_aars}
    for aar in sorted(glob.glob(f'{T}/aars/test/*.aar')):
        if os.path.basename(aar) not in names:
            unpack(aar, f'{T}/test-classes')
    for lib in libs:
        make_linkable(lib)
    ids = public_xml(f'{T}/app-public')
    os.makedirs(f'{T}/aapt/gen', exist_ok=True)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
               '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res', '-S', f'{T}/app-public']
    for lib in libs:
        command += ['-S', f'{lib}/res']
    command += ['-I', FRAMEWORK, '--output-text-symbols', f'{T}/aapt', '-J', f'{T}/aapt/gen', '-F', STAMP]
    subprocess.run(command, check=True)
    linked = read_symbols(f'{T}/aapt/R.txt')
    drift = [f'{k}/{n}' for (k, n), v in ids.items() if linked.get((k, n), (0, '0'))[1] != hex(v)]
    if drift:
        sys.exit(f'R.java and the packaged resources disagree on: {", ".join(drift)}')
    for lib in libs:
        library_r(lib, linked)


main()
