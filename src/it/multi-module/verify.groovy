import java.util.jar.JarFile

def log = new File(basedir, 'build.log').text
def output = 'target/.moderne/build/testrun'
['a', 'b'].each {
    assert log.contains("Delaying execution to the end of multi-module project for test:$it:1") && !new File(basedir, "$it/$output").exists()
}
assert !log.contains('project for test:multi-module:1') && log.contains('Maven pom cache: ')

def entries = new JarFile(new File(basedir, "$output/multi-module.jar")).entries()*.name
['multi-module/pom.xml', 'a/pom.xml', 'b/pom.xml', 'A.java', 'B.java'].each { name -> assert entries.any { it.endsWith(name) } }
assert new File(basedir, "$output/metrics.txt").text.contains('process="modmaven"')
