// Resolves the Android libraries named in pom property android.deps (highest version per
// group:artifact, dependencyManagement as constraints), unpacks each AAR, puts every classes.jar on
// the class path as a system-scope dependency, links the resources with aapt and writes the
// files Robolectric reads from the test class path.
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def rs = new DefaultRepositorySystemSession(session.repositorySession)
rs.dependencyGraphTransformer = null
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)
def managed = project.dependencyManagement.dependencies.collectEntries { ["$it.groupId:$it.artifactId", it.version] }

def roots = project.properties['android.deps'].trim().split(/\s+/).collect { new Dependency(new DefaultArtifact(it), 'compile') }
def graph = system.collectDependencies(rs, new CollectRequest(roots, null, repos)).root
def picked = [:]
def seen = [] as Set
def walk
walk = { node ->
    node.children.each { child ->
        def a = child.artifact
        def key = "$a.groupId:$a.artifactId"
        def old = picked[key]
        if (old == null || new ComparableVersion(a.version) > new ComparableVersion(old.version)) picked[key] = a
        if (seen.add(a.toString())) walk(child)
    }
}
walk(graph)

def resolve = { String coords ->
    system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(coords), repos, null)).artifact.file
}
def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = z.getInputStream(e).bytes
        }
    }
}

def resDirs = []
def packages = []
picked.each { key, a ->
    def version = managed[key] ?: a.version
    def (g, id) = key.split(':')
    def file
    try {
        file = resolve("$g:$id:${a.extension == 'aar' ? 'aar' : 'jar'}:$version")
    } catch (Exception ignored) {
        file = resolve("$g:$id:aar:$version")   // AAR-only artifacts named without their type
    }
    if (file.name.endsWith('.aar')) {
        def dir = new File(target, "aar/$id-$version")
        def res = new File(dir, 'res')
        if (!dir.exists()) {
            unzip(file, dir)
            // aapt 1 rejects <id name="x"/> in values
            if (res.exists()) res.eachFileRecurse {
                if (it.name.endsWith('.xml') && it.parentFile.name.startsWith('values'))
                    it.text = it.text.replaceAll(/<id name=/, '<item type="id" name=')
            }
        }
        if (res.exists()) resDirs << res
        if (new File(dir, 'R.txt').exists()) packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        file = new File(dir, 'classes.jar')
    }
    if (file.exists() && file.name.endsWith('.jar'))
        project.model.addDependency(new org.apache.maven.model.Dependency(groupId: g, artifactId: id, version: version,
                scope: 'system', systemPath: file.path))
}
project.dependencyArtifacts = null

def run = { List cmd ->
    def p = new ProcessBuilder(cmd*.toString()).inheritIO().start()
    if (p.waitFor() != 0) throw new IllegalStateException("failed: $cmd")
}
// API 29's framework-res lacks what API 31+ added and this build uses: android:attr/lStar (androidx.core)
// and the specialUse flag of android:foregroundServiceType (the manifest). A small package named
// android holds them at their public ids; aapt reads it before framework-res.
def extra = new File(target, 'android-extra')
new File(extra, 'res/values').mkdirs()
new File(extra, 'AndroidManifest.xml').text = '<manifest package="android"/>'
new File(extra, 'res/values/attrs.xml').text = '''<resources>
  <attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
  <attr name="foregroundServiceType"><flag name="specialUse" value="0x40000000"/></attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>'''
run(['aapt', 'package', '-f', '-x', '-M', "$extra/AndroidManifest.xml", '-S', "$extra/res", '-F', "${extra}.apk"])

def gen = new File(target, 'generated-sources/r')
gen.deleteDir()
gen.mkdirs()
def base = project.basedir
run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', "$base/src/main/AndroidManifest.xml", '-S', "$base/src/main/res"] +
        resDirs.collectMany { ['-S', it] } +
        ['-I', "${extra}.apk", '-I', '/usr/share/android-framework-res/framework-res.apk',
         '--extra-packages', packages.unique().join(':'), '-F', "$target/app.apk", '-J', gen])
new File(gen, 'com/velrera/child/R.java').delete()   // com.velrera.R is the app's own
project.addCompileSourceRoot(gen.path)

def tools = new File(target, 'test-classes/com/android/tools')
tools.mkdirs()
new File(tools, 'test_config.properties').text =
        "android_resource_apk=$target/app.apk\nandroid_merged_manifest=$base/src/main/AndroidManifest.xml\n"
new File(target, 'test-classes/robolectric-deps.properties').text =
        project.properties['android.all'].replace(':', '\\:') + '=' + resolve(project.properties['android.all'])
