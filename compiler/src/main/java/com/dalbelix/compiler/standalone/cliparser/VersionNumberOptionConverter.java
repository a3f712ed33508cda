/*
 * JCommander converter that turns an option string into a VersionNumber through
 * VersionNumber.newInstance. When that parse yields nothing, it throws a ParameterException naming
 * the string, so a bad version fails as a command-line error and never as an empty Optional.
 */
package com.dalbelix.compiler.standalone.cliparser;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.ParameterException;
import com.dalbelix.common.VersionNumber;

import java.util.Optional;

public class VersionNumberOptionConverter implements IStringConverter<Optional<VersionNumber>>{

    public VersionNumberOptionConverter() {}


    @Override
    public Optional<VersionNumber> convert(String s) {
        Optional<VersionNumber> optvn = VersionNumber.newInstance(s);

        if(optvn.isPresent()) {
            return optvn;
        }
        else {
            throw new ParameterException("Cannot parse " + s + " as a version number");
        }
    }
}
