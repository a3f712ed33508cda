/*
 * Compiler input made of one or more source texts, each carrying its project, namespace and file
 * name. A source's block name comes from where its file sits relative to the project directory.
 */
package com.dalbelix.compiler;

import com.dalbelix.compiler.project.Project;
import com.dalbelix.compiler.util.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

public class ModuleInput implements Input {
    public static class Source {
        private final String _namespace;
        /**
         * It has no null assertion, yet getBlockName reads its directory, so sources whose block
         * name is needed must have a project.
         */
        private final Project _project;
        private final String _text;
        private final String _fileName;

        private Source(Project project, String namespace, String text, String fileName) {
            assert namespace != null;
            assert text != null;
            assert fileName != null;

            _project = project;
            _namespace = namespace;
            _text = text;
            _fileName = fileName;
        }

        public static Source newInstance(Project project, String namespace, String text, String fileName) {
            return new Source(project, namespace, text, fileName);
        }

        /**
         * A file directly in the project directory gets the default name alone. Deeper files get
         * "namespace:" in front unless the namespace is empty. The file name must have a parent
         * directory for getParentFile to be usable.
         */
        public String getBlockName() {
            File file = new File(_fileName);
            String relative = FileUtils.getRelativePath(
                    file.getParentFile().toString(),
                    _project.getDir().toString(), false);
            String name = CompilationUtils.getDefaultBlockName(file);
            if (relative.equals(FileUtils.getTrivialPath())) {
                return name;
            } else {
                // With namespace "util" and a file in a subdirectory, this gives "util:" followed
                // by the default name; an empty namespace gives the bare name.
                return (!"".equals(_namespace) ? _namespace + ":" : "") + name;
            }
        }

        public String getNamespace() {
            return _namespace;
        }

        public String getText() {
            return _text;
        }

        public String getFileName() {
            return _fileName;
        }
    }

    private final Collection<Source> _sources;

    ModuleInput(Collection<Source> sources) {
        assert sources != null;
        // A module input must hold at least one source.
        assert sources.size() > 0;

        // This is an unmodifiable view, not a copy, so later changes to the caller's collection
        // still show through getSources.
        _sources = Collections.unmodifiableCollection(sources);
    }

    public static ModuleInput newInstance(Collection<Source> sources) {
        return new ModuleInput(sources);
    }

    public Collection<Source> getSources() {return _sources;}
}
